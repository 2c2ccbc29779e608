/*
 * Command-line demonstration of the signing flow in the order it needs: build KEzSign from the
 * properties path and master password, take the first listed channel, generate a key pair there,
 * then pass that pair's private key object to signData with the UTF-8 bytes of the text.
 */
package com.misario.ezsign.example;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Loads a properties file, makes a key pair on its first channel (a RAW signature channel), signs
 * the text with SHA-256 and prints the public key and the signature in Base64.
 * <p>
 * Usage: KEzSignExample &lt;properties file&gt; &lt;master password&gt; &lt;text to sign&gt;
 */
public class KEzSignExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("Usage: KEzSignExample <properties file> <master password> <text to sign>");
            System.exit(2);
        }
        KEzSign ezSign = new KEzSign(args[0], args[1], 1);
        String channel = (String) ezSign.getAllChannels().get(0);
        EzKeyPair keyPair = ezSign.generateKeyPair(channel);
        // Joins every argument from the third on with single spaces, so unquoted words still form
        // one text: the arguments a.properties pw hello world sign the 11 bytes of hello world.
        byte[] data = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).getBytes(StandardCharsets.UTF_8);
        byte[] signature = ezSign.signData("example", channel, data, false, keyPair.getKeyPair().getPrivate(), KAlgorithmUtils.SHA256);
        System.out.println("Public key: " + KConvert.ToBase64String(keyPair.getPublicKey().getEncoded()));
        System.out.println("Signature:  " + KConvert.ToBase64String(signature));
    }
}
