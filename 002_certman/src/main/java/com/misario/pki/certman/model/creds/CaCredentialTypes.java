/*
 * Distinct integer codes 1, 2 and 3 for three kinds of credential.
 */
package com.misario.pki.certman.model.creds;

public class CaCredentialTypes {
    public static final int USERID_PASSWORD = 1;
    public static final int PASSWORD = 2;
    public static final int CERTIFICATE = 3;
}
