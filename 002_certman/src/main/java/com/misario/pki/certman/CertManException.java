/*
 * Checked application exception; only the message-only constructor also writes its message to the
 * error log.
 */
package com.misario.pki.certman;

import com.misario.pki.certman.utils.KLogger;

public class CertManException extends Exception {

    public CertManException(String message) {
        super(message);
        KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
    }

    public CertManException(String message, Throwable e) {
        super(message, e);
    }

}
