package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  The KSoftwareToken class is used to manage non HSM/Smart card keys in software.
 */
public class KSoftwareToken extends KToken
{
    /**
     * Registering the BC provider and decrypting the token password both happen in the KToken
     * constructor, so both are done before any method here runs.
     */
    public KSoftwareToken(Properties props, int channelNum, String masterPassword) throws KTokenException
    {
        super(props, channelNum, masterPassword);
    }

    /*------------------------------------------------------------------------------------------------------------------------------
    // Key data methods
    // --------------------*/

    private String getKeyData(Key key)
    {
        // Hex-encodes the key's standard encoding. The generate methods store this string, and the
        // get methods decode it back into a key.
        byte[] encodedKeyData = key.getEncoded();
        StringBuffer retString = new StringBuffer();
        for (int i = 0 ; i < encodedKeyData.length ; i++)
        {
            // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: byte
            // 0x0A gives "10a", then "0a". The output is lowercase and twice the byte count in
            // length.
            retString.append(Integer.toHexString(0x100 + (encodedKeyData[i] & 0xFF)).substring(1));
        }

        return retString.toString();
    }

    /**
     * The data is the hex of a PKCS#8 encoding, as written by getKeyData for a generated private
     * key. The stored algorithm code picks the key factory.
     */
    public PrivateKey getPrivateKey(KObject privKeyObj) throws Exception
    {
        String keyDataStr = privKeyObj.data();
        byte[] keyData = KConvert.HexStrToBytes(keyDataStr);

        KeyFactory factory = KeyFactory.getInstance(getKeyTypeString(privKeyObj));
        return factory.generatePrivate(new PKCS8EncodedKeySpec(keyData));
    }

    private SecretKey getSecretKey(KObject secKeyObj) throws Exception
    {
        // The key length follows the hex length; for example, 64 hex characters give 32 bytes and
        // so an AES-256 key.
        String keyDataStr = secKeyObj.getAesKeyData();
        byte[] keyData = KConvert.HexStrToBytes(keyDataStr);

        return new SecretKeySpec(keyData, 0, keyData.length, "AES");
    }


    /**
     * Maps the stored algorithm code to a key factory name: 1 is RSA, 2 is EC, and 10 to 12 are
     * the three ML-DSA sets. Any other code throws, which also stops signing before a key is used.
     */
    private String getKeyTypeString(KObject key) throws Exception
    {
        String keyTypeStr;
        if (key.algorithm() == KAlgorithmUtils.RSA)
        {
            keyTypeStr = "RSA";
        }
        else if (key.algorithm() == KAlgorithmUtils.ECDSA)
        {
            keyTypeStr = "EC";
        }
        else if ((key.algorithm() >= KAlgorithmUtils.MLDSA_44) && (key.algorithm() <= KAlgorithmUtils.MLDSA_87))
        {
            keyTypeStr = "MLDSA";
        }
        else
        {
            throw new Exception("The public key type was not recognised");
        }

        return keyTypeStr;
    }

    @Override
    public PublicKey getPublicKey(KObject pubKeyObj) throws KEzSignException
    {
        if (pubKeyObj == null)
        {
            throw new KEzSignException("Could not get public key as the key object was null");
        }
        try
        {
            String keyDataStr = pubKeyObj.data();
            byte[] keyData = KConvert.HexStrToBytes(keyDataStr);

            // The "BC" provider is named explicitly; the KToken constructor registers it. The data
            // is the hex of an X.509 SubjectPublicKeyInfo encoding.
            KeyFactory factory = KeyFactory.getInstance(getKeyTypeString(pubKeyObj), "BC");
            return factory.generatePublic(new X509EncodedKeySpec(keyData));
        }
        catch (Exception e)
        {
            // Bad hex, an unknown algorithm code and parse errors all arrive here as one
            // KEzSignException that carries only the original message.
            throw new KEzSignException("Could not get public key.  " +  e.getMessage());
        }
    }


    /*------------------------------------------------------------------------------------------------------------------------------
    // Key Generation methods
    // ---------------------*/

    /**
     * Generate a public and private RSA key pair.
     *
     * <pre> {@code
     * // Example to generate RSA key pair
     * KToken t = new KSoftwareToken(props, channelNum, masterPassword);
     * KKeyPair keyPair = t.generateRsaKeyPair(2048, "payment");
     * }
     * </pre>
     *
     * @param keySize   The number of bits in the key.
     * @param keyId     The key id of the key.
     * @return  The generated key pair.
     *
     * @throws  KEzSignException If there are any problems with the token, or the key could not be generated.
     */
    @Override
    public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException
    {
        try
        {
            // keySize is passed through unchecked. The provider rejects sizes it does not support,
            // and the catch below wraps that error.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(keySize);
            KeyPair kp = keyGen.genKeyPair();

            String pubKeyData = getKeyData(kp.getPublic());
            // Code 1 on both halves lets getKeyTypeString rebuild them as RSA keys. Both halves
            // share keyId.
            KObject pubKeyObj = new KObject(keyId, KObject.KObjectType.PUBLICKEY, pubKeyData, KAlgorithmUtils.RSA);

            String privKeyData = getKeyData(kp.getPrivate());
            KObject privKeyObj = new KObject(keyId, KObject.KObjectType.PRIVATEKEY, privKeyData, KAlgorithmUtils.RSA);

            return new KKeyPair(pubKeyObj, privKeyObj);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error generating the RSA key pair with KeyId " + keyId + " Error message: " + e.getMessage());
        }
    }

    /**
     * Generate a public and private EC key pair.
     *
     * <pre> {@code
     * // Example to generate EC key pair
     * KToken t = new KSoftwareToken(props, channelNum, masterPassword);
     * KKeyPair keyPair = t.generateEcKeyPair("secp256r1", "myBillingKey");
     * }
     * </pre>
     *
     * @param curveName The name of the curve to use.
     * @param keyId     The key id of the key.
     * @return  The generated key pair.
     *
     * @throws  KEzSignException If there are any problems with the token, or the key could not be generated.
     */
    @Override
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException
    {
        try
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            // The curve name must be one the provider knows, such as "secp256r1"; an unknown name
            // fails at initialize.
            ECGenParameterSpec ecsp = new ECGenParameterSpec(curveName);
            kpg.initialize(ecsp);
            KeyPair kp = kpg.genKeyPair();

            String pubKeyData = getKeyData(kp.getPublic());
            // Code 2 marks both halves as EC, both for reloading and for choosing the signing
            // path.
            KObject pubKeyObj = new KObject(keyId, KObject.KObjectType.PUBLICKEY, pubKeyData, KAlgorithmUtils.ECDSA);

            String privKeyData = getKeyData(kp.getPrivate());
            KObject privKeyObj = new KObject(keyId, KObject.KObjectType.PRIVATEKEY, privKeyData, KAlgorithmUtils.ECDSA);

            return new KKeyPair(pubKeyObj, privKeyObj);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error generating the EC key pair with KeyId " + keyId + " Error message: " + e.getMessage());
        }
    }


    /**
     * Generate a public and private ML-DSA key pair.
     *
     * <pre> {@code
     * // Example to generate ML-DSA key pair
     * KToken t = new KSoftwareToken(props, channelNum, masterPassword);
     * KKeyPair keyPair = t.generateMldsaKeyPair(10, "myMLDSA_Key");
     * }
     * </pre>
     *
     * @param algorithmId   The ML-DSA algorithm to use. This can be one of the following:
     *      <ul>
     *      <li>10 - ML-DSA-44</li>
     *      <li>11 - ML-DSA-65</li>
     *      <li>12 - ML-DSA-87</li>
     *      </ul>
     * @param keyId     The key id of the key.
     * @return  The generated key pair.
     *
     * @throws  KEzSignException If there are any problems with the token, or the key could not be generated.
     */
    @Override
    public KKeyPair generateMldsaKeyPair(int algorithmId, String keyId) throws KEzSignException
    {
        try
        {
            String algName = "ML-DSA-87";
            // Each accepted id sets the name, e.g. 11 gives "ML-DSA-65"; any other id throws.
            switch (algorithmId)
            {
                case KAlgorithmUtils.MLDSA_44:
                    algName = "ML-DSA-44";
                    break;

                case KAlgorithmUtils.MLDSA_65:
                    algName = "ML-DSA-65";
                    break;

                case KAlgorithmUtils.MLDSA_87:
                    algName = "ML-DSA-87";
                    break;

                default:
                    // This is thrown inside the try, so the caller sees it re-wrapped by the catch
                    // below with the key id added.
                    throw new KEzSignException("The algorithm id of " + algorithmId + " was not recognised");
            }

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algName);
            // There is no initialize call; the parameter set comes from the algorithm name alone.
            KeyPair kp = keyGen.genKeyPair();

            String pubKeyData = getKeyData(kp.getPublic());
            // The raw id (10 to 12) is stored, and getKeyTypeString maps it back to "MLDSA".
            KObject pubKeyObj = new KObject(keyId, KObject.KObjectType.PUBLICKEY, pubKeyData, algorithmId);

            String privKeyData = getKeyData(kp.getPrivate());
            KObject privKeyObj = new KObject(keyId, KObject.KObjectType.PRIVATEKEY, privKeyData, algorithmId);

            return new KKeyPair(pubKeyObj, privKeyObj);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error generating the MLDSA key pair with KeyId " + keyId + " Error message: " + e.getMessage());
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------
    // Signing operation
    // --------------------*/

    @Override
    public byte[] signHashedDataRaw(byte[] digestedData, KObject key) throws KSigningException
    {
        try
        {
            // getPrivateKey throws for any code outside 1, 2 and 10 to 12, so the switch always
            // sets signature before it is returned.
            PrivateKey privateKey = getPrivateKey(key);

            byte[] signature = null;
            switch (key.algorithm())
            {
                case KAlgorithmUtils.RSA:
                {
                    // Encrypting with the private key under PKCS#1 v1.5 padding gives a raw RSA
                    // signature over exactly these bytes. No DigestInfo is added here, so the
                    // caller must supply it, which is why needsDigestInfo stays true. The input
                    // must fit the modulus, e.g. at most 245 bytes for a 2048-bit key.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, privateKey);
                    signature = cipher.doFinal(digestedData);
                    break;
                }
                case KAlgorithmUtils.ECDSA:
                {
                    // NONEwithECDSA treats the input as the hash itself and returns a DER sequence
                    // of r and s.
                    Signature ecdsa = Signature.getInstance("NONEwithECDSA");
                    ecdsa.initSign(privateKey);
                    ecdsa.update(digestedData);
                    signature = ecdsa.sign();
                    break;
                }

                case KAlgorithmUtils.MLDSA_44:
                case KAlgorithmUtils.MLDSA_65:
                case KAlgorithmUtils.MLDSA_87:
                {
                    // Signs the given bytes as the message; the parameter set comes from the key.
                    Signature mldsa = Signature.getInstance("ML-DSA");
                    mldsa.initSign(privateKey);
                    mldsa.update(digestedData);
                    signature = mldsa.sign();
                    break;
                }
            }

            return signature;
        }
        catch (Exception e)
        {
            throw new KSigningException("There was an error signing data. " + e.getMessage());
        }
    }


    /**
     * Generate a set of random bytes.
     *
     * @param   numBytes  The number of bytes to generate.
     * @return  The generated bytes.
     *
     * @throws  KEzSignException If there are any problems with the token, or the bytes could not be generated.
     */
    @Override
    public byte[] generateRandomBytes(int numBytes) throws KEzSignException
    {
        try
        {
            // A count of zero returns an empty array. A negative count fails here and is wrapped
            // below.
            byte[] randomBytes = new byte[numBytes];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(randomBytes);
            return randomBytes;
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error generating random values. " + e.getMessage());
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------
    // AES Key Generation methods
    // -------------------------*/

    /**
     * Generate an AES secret key (KObject). 
     *
     * <pre> {@code
     * // Example to generate an AES key
     * KToken t = new KSoftwareToken(props, channelNum, masterPassword);
     * KObject k = t.generateAESKey(256, "TestAESKey");
     * }
     * </pre>
     *
     * @param keySize    The number of bits in the key.
     * @param keyId      The key id of the key.
     * @return  The generated KObject containing the secret key.
     *
     * @throws  KEzSignException If there are any problems with the token, or the key could not be generated.
     */
    @Override
    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException
    {
        try
        {
            SecretKey aesKey = generateAESKey(keySize);
            String aesKeyData = getKeyData(aesKey);

            // Stores the bit size as text alongside the key data and tags the object with
            // algorithm code 100.
            return new KObject(keyId, KObject.KObjectType.SECRETKEY, aesKeyData, Integer.toString(keySize), KAlgorithmUtils.AES);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error generating the AES key. " + e.getMessage());
        }
    }

    public SecretKey generateAESKey(int keySize) throws KEzSignException
    {
        try
        {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // AES accepts 128, 192 or 256 bits. Any other size throws, and only its message is
            // passed on.
            keyGen.init(keySize);
            return keyGen.generateKey();
        }
        catch (Exception e)
        {
            throw new KEzSignException(e.getMessage());
        }
    }


    /**
     * This class keeps no key state, so there is nothing to remove.
     */
    public void deleteAESKey(KObject key) throws KEzSignException
    {
        // Nothing to do for software tokens
    }


    /*------------------------------------------------------------------------------------------------------------------------------
    // Data Encryption / Decryption methods
    // -------------------------*/

    /**
     * Encrypt an array of bytes using a AES key (KObject).
     * The cipher used is "AES/CBC/PKCS5Padding".
     *
     * <pre> {@code
     * // Example to encrypt data using an AES key
     * KToken t = new KSoftwareToken(props, channelNum, masterPassword);
     *
     * KObject aesKey = t.generateAESKey(256, "TestAESKey");
     *
     * byte[] clearData = "Data for testing encryption and decryption".getBytes(StandardCharsets.UTF_8);
     * 
     * // Encrypt this data with the AES key generated. 
     * byte[] encryptedData = t.encryptData(aesKey, clearData);
     * }
     * </pre>
     *
     * @param keyObj        The key object containing the AES key to encrypt the data with.
     * @param clearData     The clear text bytes to encrypt.
     * @return The IV followed by the encrypted bytes.
     *
     * @throws KEzSignException If there are any errors performing the operation.
     */
    @Override
    public byte[] encryptData(KObject keyObj, byte[] clearData) throws KEzSignException
    {
        try
        {
            SecretKey aesKey = getSecretKey(keyObj);
            // Delegates to the SecretKey overload so that both entry points share one output
            // layout.
            return encryptData(aesKey, clearData);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error encrypting the data.  " + e.getMessage());
        }
    }


    /**
     * Encrypt an array of bytes using a AES key.
     * The cipher used is "AES/CBC/PKCS5Padding".
     *
     * @param aesKey The secret key for AES
     * @param clearData    The clear text to encrypt.
     * @return The IV followed by the encrypted bytes.
     *
     * @throws KEzSignException If there are any errors performing the operation.
     */
    public byte[] encryptData(SecretKey aesKey, byte[] clearData) throws KEzSignException
    {
        try
        {
            // A fresh random IV on every call means the same clear data encrypts to different
            // bytes each time.
            byte[] iv = generateRandomBytes(LEN_IV);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs an IV of exactly one AES block, which is why LEN_IV is 16.
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

            // PKCS5 padding always adds 1 to 16 bytes; for example, 43 clear bytes become 48,
            // giving 64 bytes once the IV is added.
            byte[] encData = cipher.doFinal(clearData);

            /*
             * The IV is prepended to the encrypted data.
             */

            byte[] encDataWithIV = new byte[encData.length + LEN_IV];
            System.arraycopy(iv, 0, encDataWithIV, 0, LEN_IV);
            System.arraycopy(encData, 0, encDataWithIV, LEN_IV, encData.length);

            return encDataWithIV;
        }
        catch (InvalidKeyException ke)
        {
            // Key sizes the runtime refuses raise InvalidKeyException, so that case gets its own
            // message.
            throw new KEzSignException("Check that the Java Cryptography Extensions for your Java environment have been installed.  " + ke.getMessage());
        }
        catch (Exception e)
        {
            throw new KEzSignException(e.getMessage());
        }
    }

    /**
     * Decrypt an array of bytes using a secret key (KObject).
     *
     *
     * <pre> {@code
     * // Example to decrypt data using an AES key
     * KToken t = new KSoftwareToken(props, channelNum, masterPassword);
     * 
     * // aesKey is the key object the data was encrypted with
     * 
     * // Get the encrypted data
     * byte[] encryptedData = ...;         // the output from using encryptData(aesKey, myClearData);
     * 
     * // Decrypt the encryptedData with the aesKey
     * byte[] decryptedData = t.decryptData(aesKey, encryptedData);
     * }
     * </pre>
     * 
     * @param keyObj         The object representing the AES key.
     * @param encryptedData The encrypted data to decrypt.
     * @return The cleartext byte array.
     *
     * @throws KEzSignException If there are any errors performing the operation.
     */
    @Override
    public byte[] decryptData(KObject keyObj, byte[] encryptedData) throws KEzSignException
    {
        try
        {
            // This must be the key object used with encryptData, with data in the same IV-first
            // layout.
            SecretKey aesKey = getSecretKey(keyObj);

            return decryptData(aesKey, encryptedData);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error decrypting the data. " + e.getMessage());
        }
    }


    /**
     * Decrypt an array of bytes using a secret key.
     *
     *
     * @param aesKey         The AES key to use for decryption.
     * @param encryptedData The encrypted data to decrypt.
     * @return The cleartext byte array.
     *
     * @throws KEzSignException If there are any errors performing the operation.
     */
    public byte[] decryptData(SecretKey aesKey, byte[] encryptedData) throws KEzSignException
    {
        try
        {
            // The IV is pre-pended to the data in this implementation

            byte[] iv = extractIV(encryptedData);

            // Remove the IV vector before decrypting the data
            byte[] encDataNoIV = new byte[encryptedData.length - LEN_IV];
            // Everything after the first LEN_IV bytes is ciphertext, and its length must be a
            // multiple of 16 or doFinal throws. Input shorter than LEN_IV has already failed in
            // extractIV.
            System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

            // A wrong key or corrupted data usually surfaces here as a padding error.
            return cipher.doFinal(encDataNoIV);
        }
        catch (InvalidKeyException ke)
        {
            throw new KEzSignException("Check that the Java Cryptography Extensions for your Java environment have been installed.  " + ke.getMessage());
        }
        catch (Exception e)
        {
            throw new KEzSignException(e.getMessage());
        }
    }


    /**
     * No session or handle is held, so there is nothing to close.
     */
    @Override
    public void disconnect()
    {

    }

}
