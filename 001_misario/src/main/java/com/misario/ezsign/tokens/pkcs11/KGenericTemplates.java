/*
 * Builds the CK_ATTRIBUTE arrays that PKCS#11 calls use to create, find and read RSA, EC, ML-DSA
 * and AES keys. Every create template goes through keyTemplate, which starts from
 * getSearchTemplate. So a new key always carries the same class, key type, CKA_ID and label that a
 * later search by those four values asks for, plus CKA_TOKEN true and the type-specific extras.
 * Read templates are empty attributes that C_GetAttributeValue fills, and the caller reads them
 * back by index, so the order of types passed to readTemplate is part of each method's contract.
 * Every method builds fresh arrays, so a filled template is never shared between calls.
 */
package com.misario.ezsign.tokens.pkcs11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * The PKCS#11 attribute templates KPkcs11Token uses to create, find and read objects. These use
 * only standard attributes, so they suit any PKCS#11 library; a model that needs other attributes
 * extends this class and is named in token.pkcs11.customTemplateClass.
 * Keys are created as token objects with the caller's CKA_ID and CKA_LABEL. Private and secret
 * keys are sensitive and not extractable.
 */
public class KGenericTemplates {
    /** CKK_ML_DSA and CKA_PARAMETER_SET (PKCS#11 3.2), not in PKCS11Constants. */
    protected static final long CKK_ML_DSA = 74L;
    protected static final long CKA_PARAMETER_SET = 0x61dL;

    /**
     * Eight attributes: the five common ones from keyTemplate, then modulus size, public exponent
     * and CKA_VERIFY. bits is widened to long, so 2048 becomes a CKA_MODULUS_BITS of 2048L.
     */
    public CK_ATTRIBUTE[] genRsaPublicKeyTemplate(byte[] id, int bits, String label) {
        return keyTemplate(PKCS11Constants.CKO_PUBLIC_KEY, PKCS11Constants.CKK_RSA, id, label,
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, (long) bits),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, new byte[]{1, 0, 1}),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true));
    }

    public CK_ATTRIBUTE[] genRsaPrivateKeyTemplate(byte[] id, boolean isPrivate, String label) {
        return privateKeyTemplate(PKCS11Constants.CKK_RSA, id, isPrivate, label);
    }

    /**
     * derEcParams goes into CKA_EC_PARAMS exactly as given, so it must already be DER encoded;
     * nothing here checks it.
     */
    public CK_ATTRIBUTE[] genEcPublicKeyTemplate(byte[] id, byte[] derEcParams, String label) {
        return keyTemplate(PKCS11Constants.CKO_PUBLIC_KEY, PKCS11Constants.CKK_EC, id, label,
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS, derEcParams),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true));
    }

    public CK_ATTRIBUTE[] genEcPrivateKeyTemplate(byte[] id, boolean isPrivate, String label) {
        return privateKeyTemplate(PKCS11Constants.CKK_EC, id, isPrivate, label);
    }

    /**
     * paramSet is written as a long CKA_PARAMETER_SET on the public key only; the matching private
     * template carries no parameter set.
     */
    public CK_ATTRIBUTE[] genMlDsaPublicKeyTemplate(byte[] id, long paramSet, String label) {
        return keyTemplate(PKCS11Constants.CKO_PUBLIC_KEY, CKK_ML_DSA, id, label,
                new CK_ATTRIBUTE(CKA_PARAMETER_SET, paramSet),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true));
    }

    public CK_ATTRIBUTE[] genMlDsaPrivateKeyTemplate(byte[] id, boolean isPrivate, String label) {
        return privateKeyTemplate(CKK_ML_DSA, id, isPrivate, label);
    }

    /**
     * Read by position: 0 label, 1 CKA_ID, 2 key type. CKA_PARAMETER_SET is left out: tokens
     * reject it on RSA and EC keys, which would fail the read of every key.
     */
    public CK_ATTRIBUTE[] getAllPrivateKeysTemplate() {
        return readTemplate(PKCS11Constants.CKA_LABEL, PKCS11Constants.CKA_ID, PKCS11Constants.CKA_KEY_TYPE);
    }

    /** The same positions as getAllPrivateKeysTemplate. */
    public CK_ATTRIBUTE[] getAllPublicKeysTemplate() {
        // Each call builds a new array, so filling it never touches a template returned for
        // private keys.
        return getAllPrivateKeysTemplate();
    }

    /** Read by position: 1 modulus, 2 public exponent. */
    public CK_ATTRIBUTE[] getRsaPublicKeyFromHandleTemplate() {
        // Index 0 is CKA_KEY_TYPE, which the comment above leaves out; modulus and exponent come
        // back as the token's byte arrays.
        return readTemplate(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKA_MODULUS, PKCS11Constants.CKA_PUBLIC_EXPONENT);
    }

    /** Read by position: 0 the DER encoded EC point. */
    public CK_ATTRIBUTE[] getEcPublicKeyFromHandleTemplate() {
        return readTemplate(PKCS11Constants.CKA_EC_POINT);
    }

    /** Read by position: 0 parameter set, 1 public key value. */
    public CK_ATTRIBUTE[] getMlDsaPublicKeyFromHandleTemplate() {
        return readTemplate(CKA_PARAMETER_SET, PKCS11Constants.CKA_VALUE);
    }

    /**
     * The array order is class, key type, CKA_ID, label, even though the parameters put keyType
     * before keyClass, so callers must pass them in parameter order. The label is sent as a char
     * array, and a null label throws NullPointerException here.
     */
    public CK_ATTRIBUTE[] getSearchTemplate(byte[] ckId, String label, long keyType, long keyClass) {
        return new CK_ATTRIBUTE[]{
            new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, keyClass),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckId),
            new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.toCharArray())
        };
    }

    /** A working key for CKM_AES_CBC_PAD encryption and decryption. */
    public CK_ATTRIBUTE[] generateAesKeyTemplate(byte[] id, long valueLenBytes, String label) {
        // valueLenBytes counts bytes, so a 256-bit key needs 32. The result has ten attributes:
        // five common ones and five AES ones.
        return keyTemplate(PKCS11Constants.CKO_SECRET_KEY, PKCS11Constants.CKK_AES, id, label,
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE_LEN, valueLenBytes),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE, false));
    }

    public CK_ATTRIBUTE[] getAesSearchTemplate(byte[] ckId, String label) {
        // Asks for the same four values generateAesKeyTemplate writes, so a key created with an id
        // and label is found by them.
        return getSearchTemplate(ckId, label, PKCS11Constants.CKK_AES, PKCS11Constants.CKO_SECRET_KEY);
    }

    /**
     * A signing key. CKA_PRIVATE is false only under module protection, where there is no login.
     */
    protected CK_ATTRIBUTE[] privateKeyTemplate(long keyType, byte[] id, boolean isPrivate, String label) {
        // The four extras follow the five common attributes, giving nine in all; only isPrivate
        // varies between calls.
        return keyTemplate(PKCS11Constants.CKO_PRIVATE_KEY, keyType, id, label,
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, isPrivate),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE, false),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true));
    }

    /** The class, key type, token flag, CKA_ID and label of a new key, then the extra attributes. */
    protected CK_ATTRIBUTE[] keyTemplate(long keyClass, long keyType, byte[] id, String label, CK_ATTRIBUTE... extra) {
        // Indexes 0 to 3 hold the common attributes, CKA_TOKEN sits at 4, and the extras start at
        // 5. With three extras the array has 4 + 1 + 3 = 8 slots.
        CK_ATTRIBUTE[] common = getSearchTemplate(id, label, keyType, keyClass);
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[common.length + 1 + extra.length];
        System.arraycopy(common, 0, template, 0, common.length);
        template[common.length] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
        System.arraycopy(extra, 0, template, common.length + 1, extra.length);
        return template;
    }

    /** Empty attributes of the given types, for C_GetAttributeValue to fill. */
    protected static CK_ATTRIBUTE[] readTemplate(long... types) {
        // Passing no types gives an empty array. Each CK_ATTRIBUTE holds only its type until the
        // token fills in a value.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[types.length];
        for (int i = 0; i < types.length; i++) {
            template[i] = new CK_ATTRIBUTE(types[i]);
        }
        return template;
    }
}
