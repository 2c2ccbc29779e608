/*
 * Turns a clear string into a self-contained Base64 blob and back, using only the password held
 * since construction. Every blob carries its own salt and IV, so each encryption derives a new key
 * and nothing changes between calls.
 */
package com.misario.ezsign.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based protection of strings (token and key store passwords, store objects). The key is
 * PBKDF2-HMAC-SHA256 of the password over a random salt; the data is AES-256-GCM. The result is
 * Base64 of salt(16) | IV(12) | ciphertext and tag.
 */
public class KEncrypt
{
    static final int SALT_LEN = 16;
    static final int IV_LEN = 12;
    /**
     * PBKDF2 runs on every encrypt and decrypt call, so this count sets the cost of each call.
     */
    static final int ITERATIONS = 65536;

    String m_password;

    public KEncrypt(String masterPassword)
    {
        m_password = masterPassword;
    }

    public String encryptData(String clearData) throws Exception
    {
        // A fresh random salt and IV on every call means the same text encrypts to a different
        // blob each time, and an IV is not repeated under one derived key.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] encData = getCipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(clearData.getBytes(StandardCharsets.UTF_8));
        // The output length is 16 + 12 + text bytes + 16 tag bytes. For "abc" that is 47 bytes,
        // which encodes to 64 Base64 characters.
        return KConvert.ToBase64String(ByteBuffer.allocate(SALT_LEN + IV_LEN + encData.length).put(salt).put(iv).put(encData).array());
    }

    /**
     * @return the clear text, or null when the password does not open the data.
     */
    public String decryptData(String encData) throws Exception
    {
        byte[] data = KConvert.B64StringToBytes(encData);
        // The first 16 bytes rebuild the key and the next 12 are the IV, matching the layout
        // encryptData writes.
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 0, SALT_LEN), Arrays.copyOfRange(data, SALT_LEN, SALT_LEN + IV_LEN));
        try
        {
            return new String(cipher.doFinal(data, SALT_LEN + IV_LEN, data.length - SALT_LEN - IV_LEN), StandardCharsets.UTF_8);
        }
        catch (AEADBadTagException e)
        {
            // A wrong password and altered data both fail the GCM tag check and come back as null;
            // other failures still throw.
            return null;
        }
    }

    Cipher getCipher(int mode, byte[] salt, byte[] iv) throws Exception
    {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(m_password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is what makes the trailing 16 bytes of every blob.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
