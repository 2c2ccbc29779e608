/*
 * An immutable CRL entry whose fields KCertAuthority.generateCrl reads directly; the serial is
 * parsed once, at construction.
 */
package com.misario.ca;

import java.math.BigInteger;
import java.util.Date;

/**
 * A CRL entry. The reason is the RFC 5280 reason code (0 unspecified ... 6 certificateHold).
 */
public class KRevokedCert {
    final BigInteger m_serialNumber;
    final int m_reason;
    final Date m_revocationDate;

    /**
     * @param serialNumber the serial number in hex.
     */
    public KRevokedCert(String serialNumber, int reason, Date revocationDate) {
        // Parsed as base 16, so "1A" gives 26. A string that is not hex throws
        // NumberFormatException.
        m_serialNumber = new BigInteger(serialNumber, 16);
        m_reason = reason;
        m_revocationDate = revocationDate;
    }
}
