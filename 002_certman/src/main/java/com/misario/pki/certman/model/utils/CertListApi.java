/*
 * Carries an array of certificate strings; the setter stores the caller's array itself.
 */
package com.misario.pki.certman.model.utils;

public class CertListApi {
    private String[] certs;

    public String[] getCerts() {
        return certs;
    }

    public void setCerts(String[] certs) {
        this.certs = certs;
    }
}
