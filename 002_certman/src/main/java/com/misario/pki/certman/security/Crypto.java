/*
 * Encrypts and decrypts Base64-encoded data with AES and RSA, and hashes strings with SHA-256.
 * Password encryption derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over a fresh 8-byte salt,
 * encrypts with AES-CBC under a fresh 16-byte IV, and emits salt, IV and ciphertext as one Base64
 * blob; decryption slices that blob back apart at the same offsets. The AES-key methods use the
 * same cipher mode but prepend only the IV, and EncryptPassword and DecryptPassword run through
 * them with the key returned by CmSettings.GetClearEncryptionKey. RSA encryption builds a public
 * key from a Base64 modulus and exponent and applies PKCS#1 v1.5 padding.
 */
package com.misario.pki.certman.security;

import com.misario.ezsign.utils.KConvert;
import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.Convert;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * These lengths are used both to build and to slice encrypted blobs, so changing either breaks
     * decryption of data written with the old values.
     */
    static int LEN_IV = 16;
    static int LEN_SALT = 8;
    /**
     * Bit length for both PBKDF2-derived keys and generated AES keys: 256 bits, which is 32 key
     * bytes.
     */
    static int AES_KEY_LEN = 256;

    public static String MasterPassword = "password";
    public static String EncryptionKey;

    /**
     * Runs 10000 PBKDF2 iterations, so the same password and salt always give the same key, which
     * lets DecryptDataWithPassword rebuild the key from the stored salt. The derived bytes are
     * rewrapped as an AES key spec because the factory's key is tagged with the PBKDF2 algorithm
     * name rather than AES.
     */
    private static SecretKey GenerateAESKeyFromPassword(String password, byte[] salt) throws CertManException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            char[] passwordChars = password.toCharArray();
            KeySpec spec = new PBEKeySpec(passwordChars, salt, 10000, AES_KEY_LEN);
            SecretKey derivedKey = factory.generateSecret(spec);
            return new SecretKeySpec(derivedKey.getEncoded(), "AES");
        }
        catch (Exception e) {
            throw new CertManException("There was an error generating the key from the password. " + e.getMessage());
        }
    }

    // Output layout is salt | IV | ciphertext, so both can be recovered for decryption
    public static String EncryptDataWithPassword(String dataB64, String password) throws CertManException {

        try {

            // Generate the salt and the IV
            byte[] salt = GenerateRandomBytes(LEN_SALT);
            byte[] iv = GenerateRandomBytes(LEN_IV);

            // Generate the AES encryption key object from the password and salt
            SecretKey sk = GenerateAESKeyFromPassword(password, salt);
            if (sk == null) {
                return null;
            }

            // Initialize the AES cipher
            final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));

            // The input is Base64 of the raw plaintext bytes, and DecryptDataWithPassword likewise
            // returns Base64, so text has to be encoded by the caller.
            byte[] binaryData = Convert.B64StringToBytes(dataB64);
            final byte[] encData = c.doFinal(binaryData);

            // For example, a 20-byte input pads to 32 bytes of ciphertext, so the blob is 8 + 16 +
            // 32 = 56 bytes before Base64 encoding.
            byte [] newData = new byte[encData.length + LEN_IV + LEN_SALT];

            // Copy across the salt
            System.arraycopy(salt, 0, newData, 0, LEN_SALT);

            // Copy in the IV
            System.arraycopy(iv, 0, newData, LEN_SALT, LEN_IV);

            //Then copy the encrypted data to the modified array
            System.arraycopy(encData, 0, newData, LEN_SALT + LEN_IV, encData.length);

            return Convert.ToBase64String(newData);

        }
        catch (final InvalidKeyException ke) {
            // InvalidKeyException gets its own message because a runtime limited to shorter AES
            // keys rejects the 256-bit key at init.
            throw new CertManException("Check that the Java Cryptography Extensions for your Java " +
                    "environment have been installed.  " + ke.getMessage());
        }
        catch (final Exception e) {
            throw new CertManException("There was an error encrypting the data with the password. " + e.getMessage());

        }

    }

    /**
     * Copies the first LEN_SALT bytes. Input shorter than that throws
     * ArrayIndexOutOfBoundsException, which the caller's generic catch turns into
     * CertManException.
     */
    private static byte[] ExtractSalt(byte[] originalData) {
        byte[] salt = new byte[LEN_SALT];
        for(int i=0; i<LEN_SALT; i++)
            salt[i] = originalData[i];
        return salt;
    }

    public static String DecryptDataWithPassword(String dataB64, String password) throws CertManException {

        try {

            byte [] data = Convert.B64StringToBytes(dataB64);

            byte [] salt = ExtractSalt(data);

            // The IV follows the salt
            byte [] iv = new byte[LEN_IV];
            System.arraycopy(data, LEN_SALT, iv, 0, LEN_IV);

            // Everything after the first 24 bytes is ciphertext. A blob shorter than 24 bytes
            // already fails on the IV copy, and a wrong password normally surfaces as a padding
            // failure in doFinal, reported by the generic catch below.
            byte [] cleanedData = new byte[data.length - (LEN_SALT + LEN_IV)];
            System.arraycopy(data, LEN_SALT + LEN_IV, cleanedData, 0, cleanedData.length);

            // Generate the AES encryption key object
            SecretKey sk = GenerateAESKeyFromPassword(password, salt);

            // Initialize the AES cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));

            final byte[] decryptedData = cipher.doFinal(cleanedData);

            // The plaintext is re-encoded as Base64, which mirrors the Base64 input taken by
            // EncryptDataWithPassword.
            return Convert.ToBase64String(decryptedData);

        }
        catch (final InvalidKeyException ke) {
            throw new CertManException("There was an error decrypting the data. " +
                    "Check that the Java Cryptography Extensions for your Java " +
                    "environment have been installed. " +
                    ke.getMessage());
        }
        catch (final Exception e) {
            throw new CertManException("There was an error decrypting the data. " +
                    "Check the password is correct. Error: " + e.getMessage());

        }

    }

    /**
     * Returns Base64 of the key's 32 raw bytes, the form AesKeyFromB64Data and the AES-key methods
     * expect.
     */
    public static String GenerateNewAESKey() throws CertManException {

        try {
            // Generate the AES key object
            final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(AES_KEY_LEN);
            final SecretKey aesKey = keyGen.generateKey();

            final byte[] keyBinaryData = aesKey.getEncoded();

            return Convert.ToBase64String(keyBinaryData);
        } catch (Exception e) {
            throw new CertManException("There was an error generating the AES key. " + e.getMessage());
        }

    }

    /**
     * Reads the IV from the start of the blob, matching the IV-first layout written by
     * EncryptDataWithAesKey; password blobs put the salt first, so they are sliced separately.
     */
    static byte[] ExtractIV(byte[] originalData) {

        byte [] iv = new byte[LEN_IV];
        for (int i = 0; i < LEN_IV; i++)
            iv[i] = originalData[i];

        return iv;
    }

    /**
     * A new SecureRandom is created per call to supply salts and IVs. A fresh value per encryption
     * is why encrypting the same input twice produces different blobs.
     */
    private static byte[] GenerateRandomBytes(int numBytes) throws CertManException {

        try {
            byte[] randomBytes = new byte[numBytes];

            new SecureRandom().nextBytes(randomBytes);

            return randomBytes;

        } catch (final Exception e) {
            throw new CertManException("There was an error generating random values. " + e.getMessage());
        }

    }

    public static String EncryptDataWithPublicKey(String publicModulusB64,
                                                   String publicExponentB64,
                                                   String clearData) throws CertManException {

        try {
            byte [] publicModulusBytes = Convert.B64StringToBytes(publicModulusB64);
            // Signum 1 reads the bytes as unsigned big-endian, so a modulus whose top byte is 0x80
            // or above is not taken as negative.
            BigInteger publicModulus = new BigInteger(1, publicModulusBytes);

            byte [] publicExponentBytes = Convert.B64StringToBytes(publicExponentB64);
            BigInteger publicExponent = new BigInteger(1, publicExponentBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(publicModulus, publicExponent));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // clearData is Base64 and is decoded first. With PKCS#1 v1.5 the decoded input may be
            // at most the modulus length minus 11 bytes, for example 245 bytes for a 2048-bit key;
            // anything longer makes doFinal throw.
            cipher.update(Convert.B64StringToBytes(clearData));
            byte[] cipherText = cipher.doFinal();

            return Convert.ToBase64String(cipherText);

        } catch (Exception e) {
            throw new CertManException("There was an error encrypting the data with the public key. " + e.getMessage());
        }

    }

    public static String EncryptDataWithAesKey(String aesKeyDataB64, String clearDataStr) throws CertManException {

        try {
            // Generate the IV
            byte[] iv = GenerateRandomBytes(LEN_IV);

            // Initialize the AES cipher
            final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));

            // Unlike the password methods, the plaintext here is a string rather than Base64, and
            // DecryptDataWithAesKey returns a string in the same way.
            byte[] clearData = clearDataStr.getBytes();
            final byte[] encData = c.doFinal(clearData);

            byte[] encDataWithIV = new byte[encData.length + LEN_IV];  // encryptedData with IV prepended on front

            System.arraycopy(iv, 0, encDataWithIV, 0, LEN_IV);
            System.arraycopy(encData, 0, encDataWithIV, LEN_IV, encData.length);

            return Convert.ToBase64String(encDataWithIV);
        }

        catch (final InvalidKeyException ke) {
            throw new CertManException("Check that the Java Cryptography Extensions for your Java " +
                    "environment have been installed. " +
                    ke.getMessage());
        }
        catch (final Exception e) {
            throw new CertManException("There was an error encrypting the data with the AES key. " + e.getMessage());

        }

    }

    /**
     * The key length follows the decoded data: 16, 24 or 32 bytes select AES-128, 192 or 256. Any
     * other length is rejected at cipher init as InvalidKeyException in the caller.
     */
    private static SecretKey AesKeyFromB64Data(String keyDataB64) {
        byte[] keyData = Convert.B64StringToBytes(keyDataB64);
        return new SecretKeySpec(keyData, 0, keyData.length, "AES");
    }

    public static String DecryptDataWithAesKey(String aesKeyDataB64, String encryptedDataB64) throws CertManException {

        try {

            byte [] encryptedData = Convert.B64StringToBytes(encryptedDataB64);

            byte [] iv = ExtractIV(encryptedData);

            // For example, a 48-byte blob yields a 16-byte IV and 32 bytes of ciphertext; a blob
            // under 16 bytes fails earlier in ExtractIV.
            byte[] encDataNoIV = new byte[encryptedData.length - LEN_IV];
            System.arraycopy(encryptedData, LEN_IV, encDataNoIV, 0, encDataNoIV.length);

            // Initialize the AES cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, AesKeyFromB64Data(aesKeyDataB64), new IvParameterSpec(iv));

            final byte[] decryptedData = cipher.doFinal(encDataNoIV);

            return new String(decryptedData);

        }
        catch (final InvalidKeyException ke) {
            throw new CertManException("Check that the Java Cryptography Extensions for your Java " +
                    "environment have been installed. " +
                    ke.getMessage());
        }
        catch (final Exception e) {
            throw new CertManException("There was an error decrypting the data with the AES key. " + e.getMessage());

        }
    }

    /**
     * The key is fetched from CmSettings on each call, so a value encrypted here can only be
     * decrypted while that same key is configured.
     */
    public static String EncryptPassword(String password) throws CertManException {

        String clearEncryptionKey = CmSettings.GetClearEncryptionKey();

        return EncryptDataWithAesKey(clearEncryptionKey, password);

    }

    public static String DecryptPassword(String encryptedPassword) throws CertManException {

        String clearEncryptionKey = CmSettings.GetClearEncryptionKey();

        return DecryptDataWithAesKey(clearEncryptionKey, encryptedPassword);

    }

    /**
     * Hashing the UTF-8 bytes keeps the digest independent of the platform charset. The 32-byte
     * digest always encodes to 44 Base64 characters.
     */
    public static String HashSha256StringToBase64(String data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encodedhash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
        return KConvert.ToBase64String(encodedhash);
    }
}
