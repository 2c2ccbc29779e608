/*
 * Combines the two checkers, which share the channel's path builder and read the same timeout
 * property.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.channels.KChannelKeyStore;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.tokens.KToken;

import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Asks OCSP first. A revoked answer stands; when OCSP gives no answer, the CRL decides.
 */
public class KAnyRevChecker extends KRevocationChecker {

    KOcspChecker m_ocspChecker;
    KCrlChecker m_crlChecker;

    public KAnyRevChecker(Properties props, int channelNum, KToken token, KChannelKeyStore keyStore, KPathBuilder pathBuilder) {
        super(props, channelNum, pathBuilder);
        m_ocspChecker = new KOcspChecker(props, channelNum, token, keyStore, pathBuilder);
        m_crlChecker = new KCrlChecker(props, channelNum, pathBuilder);
    }

    @Override
    String getRevocation(X509Certificate cert, X509Certificate issuer) throws Exception {
        try {
            // Good and revoked are return values, so only a thrown failure falls back to the CRL:
            // a missing responder, a bad signature or an unknown status. A CRL failure then
            // propagates for checkPath to report.
            return m_ocspChecker.getRevocation(cert, issuer);
        } catch (Exception e) {
            KSigLog.LogWarning("OCSP gave no answer, trying the CRL. " + e.getMessage());
            return m_crlChecker.getRevocation(cert, issuer);
        }
    }
}
