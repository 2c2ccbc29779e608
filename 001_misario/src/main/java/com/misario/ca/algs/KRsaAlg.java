/*
 * Describes an RSA signing algorithm by key size and hash, and makes key pairs of that size either
 * in software through the BC provider or on a token, which generates them itself.
 */
package com.misario.ca.algs;

import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KKeyPair;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class KRsaAlg extends KAlgDetails {
    final int m_keySize;

    public KRsaAlg(int keySize, String hashAlgorithm) {
        super(hashAlgorithm);
        m_keySize = keySize;
    }

    public int getKeySize() {
        return m_keySize;
    }

    @Override
    public String getAlgorithmName() {
        return RSA;
    }

    @Override
    public KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        // The size is in bits, e.g. 3072; the generator throws for a size it does not support.
        kpg.initialize(m_keySize);
        return kpg.generateKeyPair();
    }

    @Override
    public KKeyPair generateKeyPair(KToken token, String keyId) throws Exception {
        return token.generateRsaKeyPair(m_keySize, keyId);
    }
}
