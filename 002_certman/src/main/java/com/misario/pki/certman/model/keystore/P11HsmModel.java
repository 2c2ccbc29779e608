/*
 * String constants naming PKCS#11 HSM models; the values are mixed-case, unlike the upper-case key
 * store type values.
 */
package com.misario.pki.certman.model.keystore;

public class P11HsmModel {
    public static final String PKCS11_HSM_GENERIC = "Generic";
    public static final String PKCS11_HSM_NCIPHER = "NCipher";
    public static final String PKCS11_HSM_LUNA = "Luna";
    public static final String PKCS11_HSM_AWS_CLOUDHSM = "AWSCloudHSM";
    public static final String PKCS11_HSM_UTIMACO = "Utimaco";
    public static final String PKCS11_HSM_YUBIHSM = "YubiHsm";
}
