/*
 * Pairs the token objects of a key pair with a PublicKey, so a caller can sign with
 * getKeyPair().getPrivate() and encode getPublicKey() from the same value.
 */
package com.misario.ezsign.tokens.objects;

import java.security.PublicKey;

/**
 * A stored key pair with its public key read back from the token.
 */
public class EzKeyPair
{
    KKeyPair m_keyPair;
    PublicKey m_publicKey;

    public EzKeyPair(KKeyPair keyPair, PublicKey publicKey)
    {
        m_keyPair = keyPair;
        m_publicKey = publicKey;
    }

    public KKeyPair getKeyPair() { return m_keyPair; }

    public PublicKey getPublicKey() { return m_publicKey; }
}
