/*
 * Describes an EC signing algorithm by curve and hash, and makes its key pairs either in software
 * with the BC provider or on a token, which generates them itself. Both generateKeyPair methods
 * pass the curve through keyCurveName first, so the stored name keeps the form the caller gave
 * while providers and tokens get the name without the prefix.
 */
package com.misario.ca.algs;

import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KKeyPair;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public class KEcdsaAlg extends KAlgDetails {
    final String m_curveName;

    public KEcdsaAlg(String curveName, String hashAlgorithm) {
        super(hashAlgorithm);
        m_curveName = curveName;
    }

    /**
     * @return the curve as given, e.g. "secp256r1" or "X9.62 prime256v1".
     */
    public String getCurveName() {
        return m_curveName;
    }

    @Override
    public String getAlgorithmName() {
        return EC;
    }

    /**
     * The curve name without an "X9.62 " prefix, as the providers and tokens know it.
     */
    String keyCurveName() {
        // Example: "X9.62 prime256v1" becomes "prime256v1", and "secp256r1" stays as it is; the
        // match ignores letter case and any spaces after the prefix.
        return m_curveName.replaceFirst("(?i)^x9\\.62\\s*", "");
    }

    @Override
    public KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
        kpg.initialize(new ECGenParameterSpec(keyCurveName()));
        return kpg.generateKeyPair();
    }

    @Override
    public KKeyPair generateKeyPair(KToken token, String keyId) throws Exception {
        return token.generateEcKeyPair(keyCurveName(), keyId);
    }
}
