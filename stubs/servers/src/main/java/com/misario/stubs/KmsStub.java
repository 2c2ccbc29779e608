package com.misario.stubs;

import com.google.cloud.kms.v1.AsymmetricSignRequest;
import com.google.cloud.kms.v1.AsymmetricSignResponse;
import com.google.cloud.kms.v1.CreateCryptoKeyRequest;
import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.DecryptRequest;
import com.google.cloud.kms.v1.DecryptResponse;
import com.google.cloud.kms.v1.DestroyCryptoKeyVersionRequest;
import com.google.cloud.kms.v1.Digest;
import com.google.cloud.kms.v1.EncryptRequest;
import com.google.cloud.kms.v1.EncryptResponse;
import com.google.cloud.kms.v1.GetKeyRingRequest;
import com.google.cloud.kms.v1.GetPublicKeyRequest;
import com.google.cloud.kms.v1.KeyManagementServiceGrpc;
import com.google.cloud.kms.v1.KeyRing;
import com.google.cloud.kms.v1.ListCryptoKeysRequest;
import com.google.cloud.kms.v1.ListCryptoKeysResponse;
import com.google.cloud.kms.v1.PublicKey;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Stands in for Google Cloud KMS and the Google OAuth token endpoint. A gRPC server with TLS on
 * 127.0.0.1 serves the KMS calls ezsign's Google KMS token makes (getKeyRing, createCryptoKey,
 * getPublicKey, asymmetricSign, listCryptoKeys, destroyCryptoKeyVersion, encrypt, decrypt) with
 * real keys: RSA PKCS#1 and EC P-256/P-384 signatures over the digest sent, AES-256-GCM for the
 * symmetric keys (ciphertext = IV || GCM output). Only the key rings given exist, and each key has
 * one version, 1. Calls need a bearer token from the token endpoint, an HTTPS server on 127.0.0.1
 * that checks the service account's signed JWT assertion; {@link #credentialsJson()} is that
 * service account, its token_uri pointing here.
 */
public class KmsStub extends KeyManagementServiceGrpc.KeyManagementServiceImplBase {

    private static final String VERSION_1 = "/cryptoKeyVersions/1";
    private static final String CLIENT_EMAIL = "ezsign@stub.iam.gserviceaccount.com";

    private record Key(CryptoKey meta, KeyPair pair, SecretKey aes) {
        CryptoKeyVersionAlgorithm alg() {
            return meta.getVersionTemplate().getAlgorithm();
        }
    }

    private final Set<String> rings;
    private final Map<String, Key> keys = new ConcurrentSkipListMap<>();
    private final Set<String> destroyed = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final KeyPair serviceAccount;
    private final SecureRandom random = new SecureRandom();
    private final Server server;
    private final HttpsServer tokenServer;

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the key rings given by full name. */
    public KmsStub(int port, String... keyRings) throws Exception {
        rings = Set.of(keyRings);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        serviceAccount = gen.generateKeyPair();
        StubTls tls = StubTls.get();
        tokenServer = tls.httpsServer(0);
        tokenServer.createContext("/token", this::token);
        tokenServer.start();
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                               ServerCallHandler<Q, R> next) {
                String bearer = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER));
                if (bearer != null && tokens.contains(bearer.replaceFirst("^Bearer ", ""))) {
                    return next.startCall(call, headers);
                }
                call.close(Status.UNAUTHENTICATED.withDescription("Request had invalid authentication credentials."),
                    new Metadata());
                return new ServerCall.Listener<>() { };
            }
        };
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port),
                TlsServerCredentials.newBuilder().keyManager(tls.keyManagers.getKeyManagers()).build())
            .addService(ServerInterceptors.intercept(this, auth)).build().start();
    }

    public int port() {
        return server.getPort();
    }

    /** A service-account JSON credential for this stand-in, as the token reads it. */
    public String credentialsJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "service_account");
        json.addProperty("project_id", "stub");
        json.addProperty("private_key_id", "stub-key-1");
        json.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(serviceAccount.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n");
        json.addProperty("client_email", CLIENT_EMAIL);
        json.addProperty("client_id", "1");
        json.addProperty("token_uri", "https://127.0.0.1:" + tokenServer.getAddress().getPort() + "/token");
        return json.toString();
    }

    public void close() {
        server.shutdownNow();
        tokenServer.stop(0);
    }

    /** OAuth 2.0 JWT bearer grant: verifies the assertion's RS256 signature and issuer, issues a token. */
    private void token(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String assertion = "";
        for (String pair : body.split("&")) {
            if (pair.startsWith("assertion=")) assertion = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
        }
        String[] jwt = assertion.split("\\.");
        String reply;
        int status = 400;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(serviceAccount.getPublic());
            sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!sig.verify(Base64.getUrlDecoder().decode(jwt[2])) || !CLIENT_EMAIL.equals(claims.get("iss").getAsString())) {
                throw new IllegalArgumentException();
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply = "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
            status = 200;
        } catch (Exception e) {
            reply = "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static <T> void reply(StreamObserver<T> out, Callable<T> call) {
        try {
            out.onNext(call.call());
            out.onCompleted();
        } catch (StatusRuntimeException e) {
            out.onError(e);
        } catch (Exception e) {
            out.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
        }
    }

    private static StatusRuntimeException error(Status status, String message) {
        return status.withDescription(message).asRuntimeException();
    }

    private static Timestamp now() {
        return Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000).build();
    }

    private void ring(String name) {
        if (!rings.contains(name)) throw error(Status.NOT_FOUND, "KeyRing " + name + " not found.");
    }

    /** The key of a version name (only version 1 exists) or of a key name; destroyed versions fail. */
    private Key key(String name) {
        String keyName = name.endsWith(VERSION_1) ? name.substring(0, name.length() - VERSION_1.length()) : name;
        Key key = keys.get(keyName);
        if (key == null) throw error(Status.NOT_FOUND, name + " not found.");
        if (destroyed.contains(keyName + VERSION_1)) {
            throw error(Status.FAILED_PRECONDITION, keyName + VERSION_1 + " is not enabled, current state is: DESTROY_SCHEDULED.");
        }
        return key;
    }

    private Key asymmetric(String name) {
        Key key = key(name);
        if (key.pair == null) throw error(Status.FAILED_PRECONDITION, name + " is not an asymmetric key.");
        return key;
    }

    private Key symmetric(String name) {
        Key key = key(name);
        if (key.aes == null) throw error(Status.INVALID_ARGUMENT, name + " is not a symmetric encryption key.");
        return key;
    }

    @Override
    public void getKeyRing(GetKeyRingRequest request, StreamObserver<KeyRing> out) {
        reply(out, () -> {
            ring(request.getName());
            return KeyRing.newBuilder().setName(request.getName()).setCreateTime(now()).build();
        });
    }

    @Override
    public void createCryptoKey(CreateCryptoKeyRequest request, StreamObserver<CryptoKey> out) {
        reply(out, () -> {
            ring(request.getParent());
            String name = request.getParent() + "/cryptoKeys/" + request.getCryptoKeyId();
            CryptoKeyVersionAlgorithm alg = request.getCryptoKey().getVersionTemplate().getAlgorithm();
            CryptoKey.Builder meta = request.getCryptoKey().toBuilder().setName(name).setCreateTime(now());
            KeyPair pair = null;
            SecretKey aes = null;
            switch (alg) {
                case RSA_SIGN_PKCS1_2048_SHA256, RSA_SIGN_PKCS1_3072_SHA256, RSA_SIGN_PKCS1_4096_SHA256 -> {
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                    gen.initialize(Integer.parseInt(alg.name().split("_")[3]));
                    pair = gen.generateKeyPair();
                }
                case EC_SIGN_P256_SHA256, EC_SIGN_P384_SHA384 -> {
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                    gen.initialize(new ECGenParameterSpec(alg == CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256 ? "secp256r1" : "secp384r1"));
                    pair = gen.generateKeyPair();
                }
                case GOOGLE_SYMMETRIC_ENCRYPTION -> {
                    KeyGenerator gen = KeyGenerator.getInstance("AES");
                    gen.init(256);
                    aes = gen.generateKey();
                    meta.setPrimary(CryptoKeyVersion.newBuilder().setName(name + VERSION_1)
                        .setState(CryptoKeyVersion.CryptoKeyVersionState.ENABLED).setAlgorithm(alg));
                }
                default -> throw error(Status.INVALID_ARGUMENT, "Algorithm " + alg + " is not supported here.");
            }
            if (keys.putIfAbsent(name, new Key(meta.build(), pair, aes)) != null) {
                throw error(Status.ALREADY_EXISTS, "CryptoKey " + name + " already exists.");
            }
            return meta.build();
        });
    }

    @Override
    public void getPublicKey(GetPublicKeyRequest request, StreamObserver<PublicKey> out) {
        reply(out, () -> {
            Key key = asymmetric(request.getName());
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
            return PublicKey.newBuilder().setName(request.getName()).setPem(pem).setAlgorithm(key.alg())
                .setProtectionLevel(key.meta.getVersionTemplate().getProtectionLevel()).build();
        });
    }

    @Override
    public void asymmetricSign(AsymmetricSignRequest request, StreamObserver<AsymmetricSignResponse> out) {
        reply(out, () -> {
            Key key = asymmetric(request.getName());
            boolean sha384 = key.alg() == CryptoKeyVersionAlgorithm.EC_SIGN_P384_SHA384;
            if (request.getDigest().getDigestCase() != (sha384 ? Digest.DigestCase.SHA384 : Digest.DigestCase.SHA256)) {
                throw error(Status.INVALID_ARGUMENT, "The digest type does not match the algorithm " + key.alg() + ".");
            }
            byte[] digest = (sha384 ? request.getDigest().getSha384() : request.getDigest().getSha256()).toByteArray();
            Signature sig;
            if (key.pair.getPublic().getAlgorithm().equals("RSA")) {
                sig = Signature.getInstance("NONEwithRSA");
                digest = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded();
            } else {
                sig = Signature.getInstance("NONEwithECDSA");
            }
            sig.initSign(key.pair.getPrivate());
            sig.update(digest);
            return AsymmetricSignResponse.newBuilder().setName(request.getName())
                .setSignature(ByteString.copyFrom(sig.sign()))
                .setProtectionLevel(key.meta.getVersionTemplate().getProtectionLevel()).build();
        });
    }

    @Override
    public void listCryptoKeys(ListCryptoKeysRequest request, StreamObserver<ListCryptoKeysResponse> out) {
        reply(out, () -> {
            ring(request.getParent());
            ListCryptoKeysResponse.Builder list = ListCryptoKeysResponse.newBuilder();
            keys.forEach((name, key) -> {
                if (name.startsWith(request.getParent() + "/cryptoKeys/")) list.addCryptoKeys(key.meta);
            });
            return list.setTotalSize(list.getCryptoKeysCount()).build();
        });
    }

    @Override
    public void destroyCryptoKeyVersion(DestroyCryptoKeyVersionRequest request, StreamObserver<CryptoKeyVersion> out) {
        reply(out, () -> {
            if (!request.getName().endsWith(VERSION_1)) throw error(Status.NOT_FOUND, request.getName() + " not found.");
            Key key = key(request.getName());
            destroyed.add(request.getName());
            return CryptoKeyVersion.newBuilder().setName(request.getName()).setAlgorithm(key.alg())
                .setState(CryptoKeyVersion.CryptoKeyVersionState.DESTROY_SCHEDULED).setDestroyTime(now()).build();
        });
    }

    @Override
    public void encrypt(EncryptRequest request, StreamObserver<EncryptResponse> out) {
        reply(out, () -> {
            Key key = symmetric(request.getName());
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key.aes, new GCMParameterSpec(128, iv));
            return EncryptResponse.newBuilder().setName(key.meta.getName() + VERSION_1)
                .setCiphertext(ByteString.copyFrom(iv).concat(ByteString.copyFrom(cipher.doFinal(request.getPlaintext().toByteArray()))))
                .build();
        });
    }

    @Override
    public void decrypt(DecryptRequest request, StreamObserver<DecryptResponse> out) {
        reply(out, () -> {
            Key key = symmetric(request.getName());
            byte[] data = request.getCiphertext().toByteArray();
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key.aes, new GCMParameterSpec(128, data, 0, 12));
                return DecryptResponse.newBuilder()
                    .setPlaintext(ByteString.copyFrom(cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)))).build();
            } catch (Exception e) {
                throw error(Status.INVALID_ARGUMENT, "Decryption failed: the ciphertext is invalid.");
            }
        });
    }
}
