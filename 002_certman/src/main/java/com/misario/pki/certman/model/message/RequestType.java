/*
 * Int codes for certificate (1) and revocation (2) request kinds.
 */
package com.misario.pki.certman.model.message;

public class RequestType {
    public static final int CERT_REQUEST = 1;
    public static final int REVOCATION_REQUEST = 2;
}
