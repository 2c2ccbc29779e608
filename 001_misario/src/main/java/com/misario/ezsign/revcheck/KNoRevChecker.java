/*
 * Checker used when revocation checking is off. It needs no path builder because its checkPath
 * never looks up an issuer.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.log.KSigLog;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Revocation checker type NONE: every path passes.
 */
public class KNoRevChecker extends KRevocationChecker {

    public KNoRevChecker(Properties props, int channelNum) {
        super(props, channelNum, null);
    }

    @Override
    public void checkPath(ArrayList<X509Certificate> certPath) {
        KSigLog.LogDebug("Revocation checker type is NONE. Revocation is not checked");
    }

    /**
     * Null reads as good if anything calls this directly.
     */
    @Override
    String getRevocation(X509Certificate cert, X509Certificate issuer) {
        return null;
    }
}
