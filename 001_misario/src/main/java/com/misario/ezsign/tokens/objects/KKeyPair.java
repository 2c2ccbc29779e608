/*
 * Holds the public and private token objects of one key pair; signing passes getPrivate() on, as
 * the example does.
 */
package com.misario.ezsign.tokens.objects;

public class KKeyPair
{
    KObject m_public;
    KObject m_private;

    public KKeyPair(KObject publicKey, KObject privateKey)
    {
        m_public = publicKey;
        m_private = privateKey;
    }

    public KObject getPublic() { return m_public; }

    public KObject getPrivate() { return m_private; }
}
