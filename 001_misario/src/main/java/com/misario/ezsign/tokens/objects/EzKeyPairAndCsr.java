/*
 * Plain holder filled through its setters; both fields stay null until set, and nothing but the
 * caller ties the request to the key pair.
 */
package com.misario.ezsign.tokens.objects;

/**
 * A new key pair and its PKCS#10 request as PEM text.
 */
public class EzKeyPairAndCsr
{
    EzKeyPair m_ezKeyPair;
    String m_b64CsrData;

    public EzKeyPair getEzKeyPair() { return m_ezKeyPair; }

    public void setEzKeyPair(EzKeyPair ezKeyPair) { m_ezKeyPair = ezKeyPair; }

    public String getB64CsrData() { return m_b64CsrData; }

    public void setB64CsrData(String b64CsrData) { m_b64CsrData = b64CsrData; }
}
