/*
 * Adapts a token signing call to BouncyCastle's ContentSigner: the caller sets the token, key,
 * internal hash ID and an already computed hash, then getAlgorithmIdentifier and getSignature ask
 * the token. Both methods catch failures into m_errorMessage and return null or an empty array
 * instead of throwing.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

/**
 * A BouncyCastle ContentSigner that signs a precomputed hash (setDataToSign) through the token.
 * The bytes BouncyCastle writes to the output stream are not used. Errors are recorded, not
 * thrown: check ok() after the signature has been generated.
 */
public class KContentSigner implements ContentSigner
{
    KObject m_signingKey;
    KToken m_token;
    int m_hashAlgorithm;
    byte[] m_dataToSign;
    /**
     * Once set, nothing clears it, so ok() stays false for the rest of this signer's life.
     */
    String m_errorMessage = null;

    public void setSigningKey(KObject signingKey) { m_signingKey = signingKey; }

    public void setToken(KToken token) { m_token = token; }

    public void setHashAlgorithm(int hashAlgorithm) { m_hashAlgorithm = hashAlgorithm; }

    public void setDataToSign(byte[] dataToSign) { m_dataToSign = dataToSign; }

    public boolean ok() { return m_errorMessage == null; }

    public String getErrorMessage() { return m_errorMessage; }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier()
    {
        try
        {
            // The identifier is derived from the internal hash ID and the key's algorithm ID, so
            // both must be set before this call.
            return KAlgorithmUtils.GetAlgorithmIdFromInternalHashAndSignatureIds(m_hashAlgorithm, m_signingKey.algorithm());
        }
        catch (Exception e)
        {
            m_errorMessage = "Could not get the signature algorithm. " + e.getMessage();
            return null;
        }
    }

    @Override
    public OutputStream getOutputStream()
    {
        // Written bytes are discarded; the hash comes only from setDataToSign.
        return OutputStream.nullOutputStream();
    }

    @Override
    public byte[] getSignature()
    {
        try
        {
            byte[] data = m_dataToSign;
            // For an RSA key on a token that needs it, the bare hash is wrapped in a DigestInfo
            // for the hash algorithm; all other keys get the hash as it is.
            if (m_signingKey.algorithm() == KAlgorithmUtils.RSA && m_token.needsDigestInfo())
                data = KPkiChannel.getDigestInfo(data, m_hashAlgorithm, m_signingKey.algorithm());
            return m_token.signHashedDataRaw(data, m_signingKey);
        }
        catch (Exception e)
        {
            m_errorMessage = "Could not sign the data. " + e.getMessage();
            // An empty signature together with the recorded message tells the caller to check
            // ok().
            return new byte[0];
        }
    }
}
