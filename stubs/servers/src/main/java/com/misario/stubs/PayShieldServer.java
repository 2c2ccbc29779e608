/*
 * Stand-in for a payShield HSM with the host command set, as KHsm9000Token talks to it: a TCP server
 * on 127.0.0.1 answering EI (generate an RSA key pair), EW (sign a DigestInfo with a key blob) and N0
 * (random bytes). Private keys leave it only as blobs encrypted under its own AES key, which stands in
 * for the LMK: made at start and held in memory, so blobs are good for the life of the server.
 */
package com.misario.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Each message is [u16 length of header + payload][header][payload]; the reply echoes the header and
 * is sent in one write. The reply code is the command with its second letter advanced (EI → EJ),
 * then a 2-digit error code: 00 OK, 68 unknown command, 15 input that can't be read (including a
 * key blob not made under this server's key), and the command's own codes below.
 */
public class PayShieldServer implements Closeable {
    private static final int IV_LEN = 12;
    private final ServerSocket server;
    private final Thread acceptor;
    private final int headerLength;
    private final SecretKey lmk;
    private final SecureRandom random = new SecureRandom();

    /** Listens on 127.0.0.1:port (0 picks a free port) for messages with a header of headerLength bytes. */
    public PayShieldServer(int port, int headerLength) throws Exception {
        this.headerLength = headerLength;
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(256);
        lmk = kg.generateKey();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = daemon(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            // the port is released only once the thread blocked in accept has left it
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "payshield");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                byte[] reply = answer(Arrays.copyOfRange(msg, headerLength, msg.length));
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write((headerLength + reply.length) >> 8);
                frame.write(headerLength + reply.length);
                frame.write(msg, 0, headerLength);
                frame.writeBytes(reply);
                out.write(frame.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private byte[] answer(byte[] req) {
        String cmd = ascii(req, 0, 2);
        byte[] body;
        try {
            body = switch (cmd) {
                case "EI" -> generateKeyPair(req);
                case "EW" -> sign(req);
                case "N0" -> random(req);
                default -> ascii("68");
            };
        } catch (Exception e) {
            body = ascii("15");
        }
        return concat(ascii("" + cmd.charAt(0) + (char) (cmd.charAt(1) + 1)), body);
    }

    /** "EI" keyType len4(bits) "01" ["%NN"] ["#" "00" "00"] → "00" DER RSAPublicKey len4 blob; 03 other encoding, 04 bad length. */
    private byte[] generateKeyPair(byte[] req) throws Exception {
        // Only the modulus length and the public key encoding are read here: the key type digit at
        // index 2 and any "%NN" LMK identifier are ignored, so every blob is encrypted under the
        // one in-memory AES key, whereas a multi-LMK HSM encrypts under the LMK that identifier
        // selects.
        int bits = Integer.parseInt(ascii(req, 3, 7));
        if (!"01".equals(ascii(req, 7, 9))) {
            return ascii("03");
        }
        if (bits < 512 || bits > 4096) {
            return ascii("04");
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(bits, random);
        KeyPair kp = kpg.generateKeyPair();
        byte[] publicKey = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()).parsePublicKey().getEncoded();
        byte[] blob = crypt(Cipher.ENCRYPT_MODE, kp.getPrivate().getEncoded());
        return concat(ascii("00"), publicKey, ascii(len4(blob.length)), blob);
    }

    /**
     * "EW" "04"(no hash) sig pad len4 DigestInfo ";" "99" (len4 | "FFFF") blob ["%NN"] → "00" len4
     * PKCS#1 v1.5 signature; 05 another hash identifier, 74 data that is not a DigestInfo.
     */
    private byte[] sign(byte[] req) throws Exception {
        if (!"04".equals(ascii(req, 2, 4))) {
            return ascii("05");
        }
        // The signature and pad identifiers at index 4 to 8 are never read, and a trailing "%NN"
        // only marks where an "FFFF" blob ends; its LMK is never chosen, whereas the HSM decrypts
        // the blob under the LMK that identifier names.
        int dataEnd = 12 + Integer.parseInt(ascii(req, 8, 12));
        byte[] data = Arrays.copyOfRange(req, 12, dataEnd);
        int blobStart = dataEnd + 7;
        String keyLen = ascii(req, dataEnd + 3, blobStart);
        int blobEnd = blobStart;
        if ("FFFF".equals(keyLen)) {
            while (blobEnd < req.length && req[blobEnd] != '%') {
                blobEnd++;
            }
        } else {
            blobEnd += Integer.parseInt(keyLen);
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(req, blobStart, blobEnd))));
        try {
            DigestInfo.getInstance(data);
        } catch (RuntimeException e) {
            return ascii("74");
        }
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(key);
        signer.update(data);
        byte[] signature = signer.sign();
        return concat(ascii("00" + len4(signature.length)), signature);
    }

    /** "N0" nnn → "00" and nnn random bytes; 01 for a count outside 1 to 256. */
    private byte[] random(byte[] req) {
        int n = Integer.parseInt(ascii(req, 2, 5));
        if (n < 1 || n > 256) {
            return ascii("01");
        }
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return concat(ascii("00"), bytes);
    }

    /** A key blob is the Base64 text of IV and AES-GCM ciphertext; Base64 never holds the '%' of a trailing LMK id. */
    private byte[] crypt(int mode, byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[IV_LEN];
            random.nextBytes(iv);
            cipher.init(mode, lmk, new GCMParameterSpec(128, iv));
            return Base64.getEncoder().encode(concat(iv, cipher.doFinal(in)));
        }
        byte[] blob = Base64.getDecoder().decode(in);
        cipher.init(mode, lmk, new GCMParameterSpec(128, blob, 0, IV_LEN));
        return cipher.doFinal(blob, IV_LEN, blob.length - IV_LEN);
    }

    private static String len4(int n) {
        return String.format("%04d", n);
    }

    private static String ascii(byte[] b, int from, int to) {
        return new String(b, from, to - from, StandardCharsets.US_ASCII);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
