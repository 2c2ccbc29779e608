package com.misario.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

/**
 * Stands in for an Azure Key Vault and the Microsoft Entra ID sign-in it trusts: one HTTPS server
 * on 127.0.0.1 that answers the Key Vault REST calls ezsign's Azure token makes (create RSA and EC
 * keys, get and list keys, sign, wrap and unwrap keys, delete a key, list and get certificates)
 * with real keys and signatures, and the client-credentials token endpoint
 * (/{tenant}/oauth2/v2.0/token) that checks the app's client ID and secret. Vault calls without a
 * token issued here get Key Vault's 401 challenge.
 * <p>
 * The Azure SDK takes the challenge's resource only from a parent domain of the vault's host, so
 * the vault is addressed by name: {@link #vaultUrl()} is https://{@value #VAULT_HOST}:port, and the
 * JVM using it must resolve that name to 127.0.0.1 (hosts file, or -Djdk.net.hosts.file). The
 * sign-in is {@link #authorityHost()}, given to the SDK as AZURE_AUTHORITY_HOST. Certificates are
 * put in the vault with {@link #addCertificate}.
 */
public class AzureKeyVaultStub {

    public static final String VAULT_HOST = "stub.vault.test";
    private static final Map<String, String> CURVES =
        Map.of("P-256", "secp256r1", "P-384", "secp384r1", "P-521", "secp521r1", "P-256K", "secp256k1");

    private record VaultKey(String version, String kty, String crv, KeyPair pair, long created) {
        boolean rsa() {
            return kty.startsWith("RSA");
        }
    }

    private record VaultCert(String version, X509Certificate cert, long created) { }

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, VaultKey> keys = new ConcurrentSkipListMap<>();
    private final Map<String, VaultCert> certs = new ConcurrentSkipListMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) for one app registration. */
    public AzureKeyVaultStub(int port, String tenantId, String clientId, String clientSecret) throws Exception {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = StubTls.get().httpsServer(port);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String vaultUrl() {
        return "https://" + VAULT_HOST + ":" + port();
    }

    public String authorityHost() {
        return "https://127.0.0.1:" + port();
    }

    /** Puts a certificate in the vault under the given name, as an upload through the portal would. */
    public void addCertificate(String name, X509Certificate cert) {
        certs.put(name, new VaultCert(UUID.randomUUID().toString().replace("-", ""), cert, now()));
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        String vault = "https://" + host;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
                signIn(ex, path.split("/")[1], body);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                String hostName = host.replaceFirst(":\\d+$", "");
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer authorization=\"" + authorityHost() + "/"
                    + tenantId + "\", resource=\"https://" + hostName.substring(hostName.indexOf('.') + 1) + "\"");
                throw new Fail(401, "Unauthorized", "AKV10000: Request is missing a Bearer or PoP token.");
            }
            String[] p = path.split("/");
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonElement reply;
            if (p.length == 2 && p[1].equals("keys")) {
                JsonArray list = new JsonArray();
                keys.forEach((name, k) -> list.add(item("kid", vault + "/keys/" + name, k.created)));
                reply = page(list);
            } else if (p.length == 2 && p[1].equals("certificates")) {
                JsonArray list = new JsonArray();
                certs.forEach((name, c) -> {
                    JsonObject item = item("id", vault + "/certificates/" + name, c.created);
                    item.addProperty("x5t", thumbprint(c.cert));
                    list.add(item);
                });
                reply = page(list);
            } else if (p.length >= 3 && p[1].equals("certificates") && method.equals("GET")) {
                reply = certificate(vault, p[2], p.length > 3 ? p[3] : "");
            } else if (p.length == 4 && p[1].equals("keys") && p[3].equals("create") && method.equals("POST")) {
                reply = create(vault, p[2], json);
            } else if (p.length >= 3 && p[1].equals("keys") && method.equals("DELETE")) {
                reply = delete(vault, p[2]);
            } else if (p.length >= 3 && p.length <= 4 && p[1].equals("keys") && method.equals("GET")) {
                reply = bundle(vault, p[2], key(p[2], p.length > 3 ? p[3] : ""));
            } else if (p.length == 5 && p[1].equals("keys") && method.equals("POST")) {
                reply = operation(vault + "/keys/" + p[2] + "/" + p[3], key(p[2], p[3]), p[4], json);
            } else {
                throw new Fail(400, "BadParameter", "The request URI " + path + " is not valid.");
            }
            send(ex, 200, reply);
        } catch (Exception e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "InternalError", e.toString());
            JsonObject error = new JsonObject();
            error.addProperty("code", f.code);
            error.addProperty("message", f.getMessage());
            JsonObject reply = new JsonObject();
            reply.add("error", error);
            send(ex, f.status, reply);
        }
    }

    /** Client-credentials grant: the tenant, client ID and secret must be the registered app's. */
    private void signIn(HttpExchange ex, String tenant, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject reply = new JsonObject();
        if (!tenant.equals(tenantId)) {
            reply.addProperty("error", "invalid_request");
            reply.addProperty("error_description", "AADSTS90002: Tenant '" + tenant + "' not found.");
            send(ex, 400, reply);
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            reply.addProperty("error", "invalid_client");
            reply.addProperty("error_description", "AADSTS7000215: Invalid client secret provided. Ensure the secret "
                + "being sent in the request is the client secret value, not the client secret ID, for a secret "
                + "added to app '" + form.get("client_id") + "'.");
            send(ex, 401, reply);
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply.addProperty("token_type", "Bearer");
            reply.addProperty("expires_in", 3599);
            reply.addProperty("ext_expires_in", 3599);
            reply.addProperty("access_token", token);
            send(ex, 200, reply);
        }
    }

    private JsonObject create(String vault, String name, JsonObject json) throws Exception {
        String kty = json.get("kty").getAsString();
        KeyPairGenerator gen;
        String crv = null;
        if (kty.startsWith("RSA")) {
            gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(json.has("key_size") ? json.get("key_size").getAsInt() : 2048);
        } else if (kty.startsWith("EC")) {
            crv = json.has("crv") ? json.get("crv").getAsString() : "P-256";
            if (!CURVES.containsKey(crv)) throw new Fail(400, "BadParameter", "Unsupported curve " + crv + ".");
            gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec(CURVES.get(crv)));
        } else {
            throw new Fail(400, "BadParameter", "Unsupported key type " + kty + ".");
        }
        VaultKey key = new VaultKey(UUID.randomUUID().toString().replace("-", ""), kty, crv, gen.generateKeyPair(), now());
        keys.put(name, key);
        return bundle(vault, name, key);
    }

    private JsonObject delete(String vault, String name) {
        JsonObject reply = bundle(vault, name, key(name, ""));
        keys.remove(name);
        reply.addProperty("recoveryId", vault + "/deletedkeys/" + name);
        reply.addProperty("deletedDate", now());
        reply.addProperty("scheduledPurgeDate", now() + 90L * 86400);
        return reply;
    }

    private JsonObject operation(String kid, VaultKey key, String op, JsonObject json) throws Exception {
        String alg = json.get("alg").getAsString();
        byte[] value = Base64.getUrlDecoder().decode(json.get("value").getAsString());
        byte[] result;
        if (op.equals("sign") && key.rsa() && alg.equalsIgnoreCase("RSNULL")) {
            // PKCS#1 v1.5 signature over the bytes as given (the caller sends the DigestInfo).
            result = sign("NONEwithRSA", key, value);
        } else if (op.equals("sign") && !key.rsa() && alg.startsWith("ES")) {
            ASN1Sequence der = ASN1Sequence.getInstance(sign("NONEwithECDSA", key, value));
            int len = (((ECPublicKey) key.pair.getPublic()).getParams().getCurve().getField().getFieldSize() + 7) / 8;
            result = Arrays.copyOf(BigIntegers.asUnsignedByteArray(len, ASN1Integer.getInstance(der.getObjectAt(0)).getValue()), 2 * len);
            System.arraycopy(BigIntegers.asUnsignedByteArray(len, ASN1Integer.getInstance(der.getObjectAt(1)).getValue()), 0, result, len, len);
        } else if ((op.equals("wrapkey") || op.equals("unwrapkey")) && key.rsa() && alg.equals("RSA-OAEP")) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(op.equals("wrapkey") ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                op.equals("wrapkey") ? key.pair.getPublic() : key.pair.getPrivate());
            result = cipher.doFinal(value);
        } else {
            throw new Fail(400, "BadParameter", "Operation " + op + " with algorithm " + alg + " is not supported for key type " + key.kty + ".");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("kid", kid);
        reply.addProperty("value", b64url(result));
        return reply;
    }

    private static byte[] sign(String alg, VaultKey key, byte[] data) throws Exception {
        Signature sig = Signature.getInstance(alg);
        sig.initSign(key.pair.getPrivate());
        sig.update(data);
        return sig.sign();
    }

    private VaultKey key(String name, String version) {
        VaultKey key = keys.get(name);
        if (key == null || !(version.isEmpty() || version.equals(key.version))) {
            throw new Fail(404, "KeyNotFound", "A key with (name/id) " + name + " was not found in this key vault.");
        }
        return key;
    }

    private JsonObject certificate(String vault, String name, String version) throws Exception {
        VaultCert c = certs.get(name);
        if (c == null || !(version.isEmpty() || version.equals(c.version))) {
            throw new Fail(404, "CertificateNotFound", "A certificate with (name/id) " + name + " was not found in this key vault.");
        }
        JsonObject reply = item("id", vault + "/certificates/" + name + "/" + c.version, c.created);
        reply.addProperty("kid", vault + "/keys/" + name + "/" + c.version);
        reply.addProperty("sid", vault + "/secrets/" + name + "/" + c.version);
        reply.addProperty("x5t", thumbprint(c.cert));
        reply.addProperty("cer", Base64.getEncoder().encodeToString(c.cert.getEncoded()));
        return reply;
    }

    /** A KeyBundle: the JSON web key (public part) and its attributes. */
    private static JsonObject bundle(String vault, String name, VaultKey key) {
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kid", vault + "/keys/" + name + "/" + key.version);
        jwk.addProperty("kty", key.kty);
        JsonArray ops = new JsonArray();
        for (String op : key.rsa() ? new String[] {"sign", "verify", "wrapKey", "unwrapKey", "encrypt", "decrypt"}
                                   : new String[] {"sign", "verify"}) {
            ops.add(op);
        }
        jwk.add("key_ops", ops);
        if (key.rsa()) {
            RSAPublicKey pub = (RSAPublicKey) key.pair.getPublic();
            jwk.addProperty("n", b64url(BigIntegers.asUnsignedByteArray(pub.getModulus())));
            jwk.addProperty("e", b64url(BigIntegers.asUnsignedByteArray(pub.getPublicExponent())));
        } else {
            ECPublicKey pub = (ECPublicKey) key.pair.getPublic();
            int len = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            jwk.addProperty("crv", key.crv);
            jwk.addProperty("x", b64url(BigIntegers.asUnsignedByteArray(len, pub.getW().getAffineX())));
            jwk.addProperty("y", b64url(BigIntegers.asUnsignedByteArray(len, pub.getW().getAffineY())));
        }
        JsonObject reply = new JsonObject();
        reply.add("key", jwk);
        reply.add("attributes", attributes(key.created));
        return reply;
    }

    private static JsonObject attributes(long created) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("enabled", true);
        attributes.addProperty("created", created);
        attributes.addProperty("updated", created);
        attributes.addProperty("recoveryLevel", "Recoverable+Purgeable");
        return attributes;
    }

    /** A list entry or certificate: the ID under idName, and the attributes. */
    private static JsonObject item(String idName, String id, long created) {
        JsonObject item = new JsonObject();
        item.addProperty(idName, id);
        item.add("attributes", attributes(created));
        return item;
    }

    private static JsonObject page(JsonArray list) {
        JsonObject reply = new JsonObject();
        reply.add("value", list);
        return reply;
    }

    private static String thumbprint(X509Certificate cert) {
        try {
            return b64url(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
