/*
 * Collects the MongoDB collection names used by model classes such as CaAgent and CertAuthority,
 * which pass them to @Document(collection = ...). They are static final String literals because
 * annotation attributes only accept compile-time constants. Changing a value points the mapped
 * class at a different collection and leaves documents in the old one unread.
 */
package com.misario.pki.certman.model;

public class DbCollections {

	/**
	 * Template notifications are split into separate request and response collections.
	 */
	public static final String TEMPLATES_NOTIFY_REQ = "mstemplatesnotifyreq";
	public static final String TEMPLATES_NOTIFY_RESP = "mstemplatesnotifyresp";
	public static final String TEMPLATES = "mstemplates";
	public static final String CERTS_NOTIFY_REQ = "certsnotifyreq";
	public static final String CERTIFICATES_REQ_MSGS = "certificaterequestmsgs";
	public static final String CERTIFICATES = "certificates";
	public static final String CERTIFICATE_REQUESTS = "certificaterequests";
	public static final String CERT_SEARCHES = "certificatesearches";
	/**
	 * Several stores have a separate collection for deleted entries: CAS with DELETED_CAS,
	 * LOCAL_CA with DELETED_LOCAL_CA, and KEYSTORES with DELETED_KEYSTORES.
	 */
	public static final String CAS = "certissuers";
	public static final String DELETED_CAS = "deletedcertissuers";
	public static final String CREDENTIALS = "cacredentials";
	public static final String AGENTS = "caagents";
	public static final String SETTINGS = "settings";
	public static final String EMAIL_SETTINGS = "emailsettings";
	public static final String EMAIL_QUEUE = "emailqueue";
	public static final String USERS = "users";
	public static final String LOGS = "logs";
	public static final String TOKENS = "tokens";
	public static final String API_TOKENS = "apitokens";
	public static final String REVOKED_API_TOKENS = "revokedapitokens";
	public static final String GENERATORS = "generators";
	public static final String LOCAL_CA = "localca";
	public static final String DELETED_LOCAL_CA = "deletedlocalca";
	public static final String LOCAL_CA_PROFILES = "localcaprofiles";
	public static final String LOCAL_CA_REVOKED_CERTS = "localcarevokedcerts";
	public static final String CERT_KEYSTORES = "certkeystores";
	public static final String KEYSTORES = "keystores";
	public static final String DELETED_KEYSTORES = "deletedkeystores";
	public static final String TEAMS = "teams";
	public static final String AD_SETTINGS = "adsettings";
	public static final String OCSP_CONFIGS = "ocspconfigs";
	public static final String DN_RESTRICTIONS = "dnrestrictions";
	/**
	 * Issued and last serial numbers are kept in two separate collections.
	 */
	public static final String ISSUED_SERIAL_NUMS = "issuedserialnums";
	public static final String LAST_SERIAL_NUMS = "lastserialnums";
	public static final String WORKFLOWS = "workflows";
	public static final String APPROVALS = "approvals";
	public static final String DASHBOARD_SETTINGS = "dashboardsettings";

}
