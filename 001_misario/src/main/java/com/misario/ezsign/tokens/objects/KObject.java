/*
 * Describes one token object by label, type, algorithm code and a token-specific data string.
 * Optional fields are set only by some constructors: a PKCS#11 handle, an EC curve name or an AES
 * key size. Fields left out stay -1 for the handle and null otherwise.
 */
package com.misario.ezsign.tokens.objects;

import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A key or certificate held for a channel. The object ID is its label; what data() holds depends
 * on the token (key encoding, CKA_ID, key version, ...). A CERTIFICATE holds the hex of its DER
 * encoding. Algorithms: 1 RSA, 2 EC, 10-12 ML-DSA-44/65/87, 100 AES.
 */
public class KObject
{
    public enum KObjectType { PUBLICKEY, PRIVATEKEY, SECRETKEY, CERTIFICATE }

    String m_id;
    KObjectType m_type;
    String m_data;
    long m_p11Handle = -1;
    String m_curveName;
    String m_aesKeySize;
    int m_algorithm;

    public KObject(String id, KObjectType type, String data, int algorithm)
    {
        m_id = id;
        m_type = type;
        m_data = data;
        m_algorithm = algorithm;
    }

    /**
     * The constructors chain, so each one adds one field to those set before it.
     */
    public KObject(String id, KObjectType type, String data, long p11Handle, int algorithm)
    {
        this(id, type, data, algorithm);
        m_p11Handle = p11Handle;
    }

    public KObject(String id, KObjectType type, String data, long p11Handle, String curveName, int algorithm)
    {
        this(id, type, data, p11Handle, algorithm);
        m_curveName = curveName;
    }

    /**
     * For a SECRETKEY the key data is both data() and getAesKeyData().
     */
    public KObject(String id, KObjectType type, String aesKeyData, String aesKeySize, int algorithm)
    {
        // The AES key data goes into the same field as data(), which is why both getters return
        // it.
        this(id, type, aesKeyData, algorithm);
        m_aesKeySize = aesKeySize;
    }

    public String objectId() { return m_id; }

    public KObjectType type() { return m_type; }

    public String data() { return m_data; }

    public int algorithm() { return m_algorithm; }

    /**
     * -1 means the object has not been looked up on the PKCS#11 token yet.
     */
    public long getP11Handle() { return m_p11Handle; }

    public String getCurveName() { return m_curveName; }

    public String getAesKeyData() { return m_data; }

    public String getAesKeySize() { return m_aesKeySize; }

    /**
     * Only meaningful for CERTIFICATE objects. The hex is decoded to DER and parsed as X.509 on
     * every call, so each call returns a new certificate object.
     */
    public X509Certificate getCertificate() throws CertificateException
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(KConvert.HexStrToBytes(m_data)));
    }
}
