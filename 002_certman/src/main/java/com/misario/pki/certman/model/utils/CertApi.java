/*
 * Request body carrying a single certificate string.
 */
package com.misario.pki.certman.model.utils;

public class CertApi {
    private String cert;

    public String getCert() {
        return cert;
    }
}
