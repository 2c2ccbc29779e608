package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.channels.KKeyParams;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ietf.jgss.Oid;

/**
 * The KToken class is used to define the common methods for the supported Token/HSMs.
 * <p>
 * The following functions are defined:
 * <ul>
 * <li>Key management</li>
 * <li>Data signing</li>
 * <li>Data encryption and decryption</li>
 * <li>Random number generation</li>
 * </ul>
 */
public class KToken 
{
    /**
     * Cleartext token password, decrypted from the properties with the master password.
     */
    String m_password;
    /**
     * Stays -1 with the no-argument constructor, so property names then start "channel.-1.token.".
     */
    int m_channelNum = -1;
    Properties m_props;
    boolean m_useModuleProtection = false;         // If true then for some HSMs no password is required to interact with the keys

    /**
     * One AES block. encryptData writes this many IV bytes at the front and decryptData reads them
     * back, so changing the value makes earlier ciphertext unreadable.
     */
    public int LEN_IV = 16;
    KEncrypt m_encrypt = null;

    /**
     * Leaves every field at its default and registers no provider.
     */
    public KToken()
    {
    }

    String propStartStr()
    {
        // For example, channel 3 gives the key "channel.3.token.password".
        return "channel." + m_channelNum + ".token.";
    }

    /* Tokens inherit from this class in order to access common functionality */
    public KToken(Properties props, int channelNum, String masterPassword) throws KTokenException
    {
        // The provider is added once per JVM; this check keeps later tokens from registering it
        // again.
        if (Security.getProvider("BC") == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }

        m_props = props;
        // Must be set before propStartStr is used below, because the property names include it.
        m_channelNum = channelNum;

        String propName = propStartStr() + "useModuleProtection";
        String useModuleProtectionStr = props.getProperty(propName);
        if ((useModuleProtectionStr != null) && (useModuleProtectionStr.length() > 0))
        {
            // Only "true", in any letter case, enables this. "yes", "1" or a missing value leave
            // it false.
            m_useModuleProtection = useModuleProtectionStr.compareToIgnoreCase("true") == 0;
        }

        if (m_useModuleProtection)
        {
            KSigLog.LogWarning("Module protection is enabled.  This means that no password is required to access the keys on the Token/HSM.  Ensure that other sufficient security controls are in place to prevent unauthorised access");
        }

        propName = propStartStr() + "password";
        String encPwd = props.getProperty(propName);
        
        // The password is required even when module protection is on.
        if ((encPwd == null) || (encPwd.length() == 0))
        {
            throw new KTokenException(propName + " - No Token Password has not been specified.  This is required.");
        }
        

        try
        {
            // Master password
            m_encrypt = new KEncrypt(masterPassword);

            if ((encPwd == null) || (encPwd.length() == 0))
            {
                m_password = null;
            }
            else
            {
                // The stored value is ciphertext under the master password. A null result is taken
                // to mean the master password is wrong.
                m_password = m_encrypt.decryptData(encPwd);

                if (m_password == null)
                {
                    throw new Exception("Check the token password has been set correctly with the master password");
                }
            }

        }
        catch (Exception e)
        {
            // Every failure, including a wrong master password, is reported with the channel
            // number.
            throw new KTokenException("There was an error decrypting the token password for channel " + channelNum + ". " + e.getMessage());
        }
    }

    /* The IV is held in the first LEN_IV bytes of the data */
    protected byte[] extractIV(byte[] originalData)
    {
        // Copies the first LEN_IV bytes and leaves the input unchanged. Input shorter than LEN_IV
        // throws ArrayIndexOutOfBoundsException.
        byte[] iv = new byte[LEN_IV];
        for (int i = 0 ; i < LEN_IV ; i++)
        {
            iv[i] = originalData[i];
        }

        return iv;
    }

    /**
     * Get the name of the named curve whose encoded parameters match the given encoding.
     *
     * @param encoded The encoded EC parameters.
     * @return The curve name, or the OID string if no named curve matches.
     *
     * @throws Exception If the encoding could not be read as an OID.
     */
    public String getCurveName(byte[] encoded) throws Exception
    {
        // Walks the BC named-curve table, encodes each curve's parameters and compares them byte
        // for byte with the input. The first match wins, so aliases that share an OID resolve to
        // whichever name comes first.
        Enumeration names = ECNamedCurveTable.getNames();
        while (names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            try
            {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                // Curves the EC parameter provider cannot handle throw and are skipped by the
                // catch.
                parameters.init(new ECGenParameterSpec(name));
                byte[] ecParams = parameters.getEncoded();
                if (Arrays.equals(ecParams, encoded))
                {
                    return name;
                }
            }
            catch (Exception e)
            {
                // Curve not usable here, try the next one
            }
        }

        // No named curve matched
        Oid o = new Oid(encoded);
        // The fallback returns the dotted OID; the Oid constructor above throws if the bytes are
        // not a DER object identifier.
        return o.toString();
    }

    public String getTokenPassword()
    {
        return m_password;
    }

    public boolean usingModuleProtection()
    {
        return m_useModuleProtection;
    }

    /**
     * Get all certificates defined in this token.
     * 
     * @return The list of all certificates.
     * 
     * @throws KTokenException If any problems are encountered calling the function. 
     */
    public ArrayList<X509Certificate> getAllCertificates() throws KTokenException
    {
        // The base operations throw so that a token type lacking one fails with a clear message
        // rather than returning empty results.
        throw new KTokenException("getAllCertificates has not been implemented for this token type");
    }

    /**
     * Get the public key from a key object.
     *
     *
     * @param publicKeyObject The public key object.
     * @return A public key.
     *
     * @throws Exception If any problems are encountered calling the function.
     */
    public PublicKey getPublicKey(KObject publicKeyObject) throws Exception
    {
        throw new Exception("getPublicKey has not been implemented for this token type");
    }


    /**
     * Generate a public and private RSA key pair.
     *
     * @param keySize   The number of bits in the key.
     * @param keyId     The key id of the key.
     * @return  The key pair generated.
     *
     * @throws  KEzSignException
     * <ul>
     * <li>There are any problems with the token.</li>
     * <li>The key could not be generated.</li>
     * </ul>
     */   
    public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException
    {
        throw new KEzSignException("generateRsaKeyPair has not been implemented for this token type");
    }

    /**
     * Indicates whether the token requires a DigestInfo when signing hashed data.
     *
     * @return true - the DigestInfo structure must be present on the hashed data before it can be signed by the token.
     */  
    public boolean needsDigestInfo()
    {
        // The software token's RSA path adds no DigestInfo itself, so it relies on this default.
        return true;    
    }


    /**
     * Generate an EC key pair.
     *
     * @param curveName  The name of the curve to use.
     * @param keyId  The key id of the key.
     * @return  The key pair generated.
     *
     * @throws  KEzSignException
     * <ul>
     * <li>There are any problems with the token.</li>
     * <li>The key could not be generated.</li>
     * </ul>
     */   
    @Deprecated
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException
    {
        throw new KEzSignException("generateEcKeyPair has not been implemented for this token type");
    }

    /**
     * Generate a public and private ML-DSA key pair.
     *
     * @param algorithmId   The ML-DSA algorithm to use. This can be one of the following:
     *      <ul>
     *      <li>10 - ML-DSA-44</li>
     *      <li>11 - ML-DSA-65</li>
     *      <li>12 - ML-DSA-87</li>
     *      </ul>
     * @param keyId  The key id of the key.
     * @return  The key pair generated.
     *
     * @throws KEzSignException
     * <ul>
     * <li>There are any problems with the token.</li>
     * <li>The key could not be generated.</li>
     * </ul>
     */
    public KKeyPair generateMldsaKeyPair(int algorithmId, String keyId) throws KEzSignException
    {
        throw new KEzSignException("generateMldsaKeyPair has not been implemented for this token type");
    }

    public KKeyPair generateMldsaKeyPair(String keyId) throws KEzSignException
    {
        throw new KEzSignException("generateMldsaKeyPair has not been implemented for this token type");
    }

    /**
     * Get all private keys defined in this token.
     * 
     * @return The list of all private keys.
     * 
     * @throws KTokenException If any problems are encountered calling the function. 
     */
    public ArrayList<KObject> getAllPrivateKeys() throws KTokenException
    {
        throw new KTokenException("getAllPrivateKeys has not been implemented for this token type");
    }


    /**
     * Find all public keys defined in this token.
     * 
     * @return The list of all public keys.
     * 
     * @throws KTokenException If any problems are encountered calling the function. 
     */
    public ArrayList<KObject> getAllPublicKeys() throws KTokenException 
    {
        throw new KTokenException("getAllPublicKeys has not been implemented for this token type");
    }


    /*------------------------------------------------------------------------------------------------------------------------------
    // Signing operation
    // --------------------*/


    /**
     * Sign the data using key on the token. The format of the signed data is dependent on the algorithm of the signing key.
     * 
     * @param data The data to be signed.
     * @param key The private key object.
     * @return The signed data.
     * 
     * @throws KSigningException If there are any errors performing the operation.
     */
    public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException
    {
        throw new KSigningException("signHashedDataRaw has not been implemented for this token type");
    }


    /**
     * Generate a set of random bytes.
     *
     * @param   numBytes  The number of bytes to generate.
     * @return  The random bytes as a byte[].
     * @throws  KEzSignException If there are any problems with the token, or the bytes could not be generated.
     */
    public byte[] generateRandomBytes(int numBytes) throws KEzSignException
    {
        throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
    }


    /* ------------------------------------------------------------------------------------------
    // SYMMETRIC OPERATIONS
    // ------------------------*/

    /**
     * Generate an AES key (KObject) used for encryption and decryption.
     *
     * @param keySize       The number of bits in the key.
     * @param keyId         The id of the key and generated object.
     * @return  The generated AES key object.
     */
    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException, KTokenException
    {
        throw new KEzSignException("generateAESKey has not been implemented for this token type");
    }


    public void deleteAESKey(KObject key) throws KEzSignException
    {
        throw new KEzSignException("deleteAESKey has not been implemented for this token type");
    }


    /**
     * Encrypt an array of bytes using a secret key.
     * <p>
     * The cipher used depends on the type of secret key being used.
     *
     * @param key       The key object to encrypt the data with.
     * @param clearData    The cleartext bytes to encrypt.       
     * @return The encrypted bytes.
     */
    public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException
    {
        throw new KEzSignException("encryptData has not been implemented for this token type");
    }

    /**
     * Decrypt an array of bytes using a secret key stored on the HSM.
     * 
     * @param key       The secret key object to decrypt the data with.
     * @param encryptedData    The encrypted bytes.    
     * @return The cleartext bytes.
     */
    public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException
    {
        throw new KEzSignException("decryptData has not been implemented for this token type");
    }

   /**
    * Convert signatures from a sequence of r and s values to an ASN.1 sequence

    * @param signature The signature as a sequence of r and s values.
    * @return The signature as an ASN.1 sequence.
    * @throws SignatureException If there are issues converting the signature to an ASN.1 sequence.
    */
    byte[] encodeSignature(byte[] signature) throws SignatureException
    {
        try
        {
            // The input is r followed by s in equal halves; for example, 64 bytes for a 256-bit
            // curve gives 32 bytes each.
            int n = signature.length >> 1;

            byte[] bytes = new byte[n];
            System.arraycopy(signature, 0, bytes, 0, n);
            // Sign 1 reads the bytes as unsigned, so a high first bit does not make r negative.
            BigInteger r = new BigInteger(1, bytes);

            // Reuses the buffer; this copy overwrites all n bytes.
            System.arraycopy(signature, n, bytes, 0, n);
            BigInteger s = new BigInteger(1, bytes);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DERSequenceGenerator seqGen = new DERSequenceGenerator(out);
            // toByteArray adds a leading zero byte when the top bit is set (e.g. a 32-byte value
            // starting 0x80 becomes 33 bytes), which keeps the DER INTEGER positive.
            seqGen.addObject(new ASN1Integer(r.toByteArray()));
            seqGen.addObject(new ASN1Integer(s.toByteArray()));
            // Closing writes the finished sequence, so out must not be read before this.
            seqGen.close();
            out.close();

            return out.toByteArray();
        }
        catch (Exception e)
        {
            throw new SignatureException("Could not encode EC signature. " + e.getMessage());
        }
    }

     /**
     * Disconnects from the session associated with the Token.
     */
    public void disconnect()
    {
        
    }

    /**
     * Check the supported algorithm and digest matches what this library can support
     * <p>
     * An exception will be thrown if the HSM or Token does not support this signing combination.
     *
     * @param signatureHash  The signature hash being used.
     * @param keyParams       The key parameters.
     * @throws KTokenException If the combination is not supported.
     */
    public void checkAsymmetricSupport(int signatureHash, KKeyParams keyParams) throws KTokenException
    {
        
    }

    /**
     * Check the supported key size matches what this library can support.
     *
     * @param keySize       The key size being used.
     * @throws KTokenException If the key size being used is not supported.
     */
    public void checkSymmetricSupport(int keySize) throws KTokenException
    {
        
    }


}
