/*
 * Gathers the event names written into certificate history entries. CertManCertificate records
 * CREATED when it builds a record, and addHistoryEvent accepts any of these strings. The values
 * are stored as the plain lower-case text shown, so if one is changed, it no longer matches the
 * entries already saved under the old text.
 */
package com.misario.pki.certman.model.certs;

@SuppressWarnings("unused")
public class CertEvents {
    public static final String REVOKED = "revoked";
    public static final String CREATED = "created";
    public static final String RENEWED = "renewed";
    public static final String RETIRED = "retired";
    public static final String DOWNLOADED = "downloaded";
    public static final String DETAILS_UPDATED = "details updated";
    public static final String EMAILS_UPDATED = "emails updated";
    public static final String REMINDER_EMAIL_SENT = "reminder email sent";
    public static final String MANUALLY_IMPORTED = "manually imported";
    public static final String IMPORTED_BY_SYSTEM = "imported by system";
    public static final String TEAM_CHANGED = "team changed";
    public static final String OWNER_CHANGED = "owner changed";
    public static final String ISSUANCE_APPROVED = "issuance approved";
    public static final String ISSUANCE_REJECTED = "issuance rejected";
    public static final String REVOCATION_APPROVED = "revocation approved";
    public static final String REVOCATION_REJECTED = "revocation rejected";
}
