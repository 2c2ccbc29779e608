/*
 * String constants for key store kinds; note the PKCS12 constant's stored value is SOFTWARE, not
 * its name.
 */
package com.misario.pki.certman.model.keystore;

public class KeyStoreType {
    public static final String KEYSTORE_PKCS12 = "SOFTWARE";
    public static final String KEYSTORE_PKCS11 = "PKCS11";

    public static final String KEYSTORE_AZURE_KEYVAULT = "AZUREKEYVAULT";

    public static final String KEYSTORE_GOOGLE_KMS = "GOOGLEKMS";
}
