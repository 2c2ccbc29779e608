/*
 * Configures a key store whose token is built from PKCS#11 properties: library, slot, HSM model
 * and the module-protection flag, set under channel.1.token. The constructor only records them,
 * and the base class creates the token on first use.
 */
package com.misario.ca.keystores;

import com.misario.ezsign.tokens.KPkcs11Token;

/**
 * A key store on a PKCS#11 module (KPkcs11Token). The slot is an index into the slots that hold a
 * token; the password is the user PIN.
 */
public class KPkcs11KeyStore extends KCaKeyStore {

    /**
     * @param useModuleProtection may be null (no module protection).
     * @param hsmModel a KSupportedHsm model, e.g. "Generic"; may be null.
     */
    public KPkcs11KeyStore(String password, String library, int slot, Boolean useModuleProtection, String hsmModel) {
        super(password, KPkcs11Token::new);
        setProperty("pkcs11.library", library);
        // The slot is a primitive int and so is always set; the library, model and flag are left
        // out when null.
        setProperty("pkcs11.slot", slot);
        setProperty("pkcs11.model", hsmModel);
        setProperty("useModuleProtection", useModuleProtection);
    }
}
