/*
 * Stand-in for the agent through which certman's Microsoft CA issuers reach a Windows (AD CS)
 * certificate authority, and for that CA. Like the agent it shares certman's MongoDB: it registers in
 * caagents with an RSA public key, waits for an administrator to approve it, unwraps the data key
 * certman leaves for it in encEncryptionKey, then every 200 ms answers the certificaterequestmsgs and
 * mstemplates documents addressed to it. The CA is its own: an RSA key and a self-signed certificate
 * made at start and held for the life of the process. It issues real certificates from the CSRs and
 * records revocations of the serial numbers it issued, in memory.
 */
package com.misario.stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.set;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * An answer sets status "completed" (with pemCertificate, bare Base64 DER, for an issue; with
 * templates and caCertificates for a templates request) or "failed" with a message. A request is
 * claimed by moving its status from "not-started" to "in-progress", so two agents never both answer.
 */
public class MsCaAgent {
    private static final long DAY = 86_400_000L;
    private final MongoClient client;
    private final MongoDatabase db;
    private final String fqdn;
    private final List<String> templates;
    private final KeyPair agentKey;
    private final KeyPair caKey;
    private final X509CertificateHolder caCert;
    /** Serial numbers issued, each with its revocation reason, "" while not revoked. */
    private final Map<BigInteger, String> issued = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "msagent");
        t.setDaemon(true);
        return t;
    });
    private String id;
    private SecretKey dataKey;

    /**
     * Connects to mongoUri (database from the URI, else certman) as agent fqdn; its CA offers
     * templates. Nothing happens until start.
     */
    public MsCaAgent(String mongoUri, String fqdn, List<String> templates) throws Exception {
        this.fqdn = fqdn;
        this.templates = templates;
        client = MongoClients.create(mongoUri);
        db = client.getDatabase(Objects.requireNonNullElse(new ConnectionString(mongoUri).getDatabase(), "certman"));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        agentKey = kpg.generateKeyPair();
        caKey = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Microsoft CA on " + fqdn);
        caCert = builder(name, name, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), 3650)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .build(signer());
    }

    public void start() {
        timer.scheduleWithFixedDelay(this::poll, 0, 200, TimeUnit.MILLISECONDS);
    }

    public void stop() throws InterruptedException {
        timer.shutdownNow();
        timer.awaitTermination(5, TimeUnit.SECONDS);
        client.close();
    }

    /** Registers (again, when its record was deleted), then serves only while approved and holding the data key. */
    private void poll() {
        try {
            Document me = id == null ? null : db.getCollection("caagents").find(eq("_id", new ObjectId(id))).first();
            if (me == null) {
                register();
                return;
            }
            if (!me.getBoolean("approved", false)) {
                return;
            }
            if (dataKey == null) {
                String wrapped = me.getString("encEncryptionKey");
                if (wrapped == null || wrapped.isEmpty()) {
                    return;
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, agentKey.getPrivate());
                dataKey = new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(wrapped)), "AES");
            }
            MongoCollection<Document> certReqs = db.getCollection("certificaterequestmsgs");
            for (Document req; (req = claim(certReqs)) != null; ) {
                certReqs.updateOne(eq("_id", req.get("_id")), new Document("$set", certificate(req)));
            }
            MongoCollection<Document> templateReqs = db.getCollection("mstemplates");
            for (Document req; (req = claim(templateReqs)) != null; ) {
                templateReqs.updateOne(eq("_id", req.get("_id")), new Document("$set", new Document("status", "completed")
                        .append("templates", templates)
                        .append("caCertificates", List.of(Base64.getEncoder().encodeToString(caCert.getEncoded())))));
            }
        } catch (Exception e) {
            System.err.println("msagent: " + e);
        }
    }

    private void register() {
        RSAPublicKey pub = (RSAPublicKey) agentKey.getPublic();
        Document agent = new Document("fqdn", fqdn).append("lastUpdate", new Date()).append("approved", false)
                .append("agentPublicKeyModulus", Base64.getEncoder().encodeToString(BigIntegers.asUnsignedByteArray(pub.getModulus())))
                .append("agentPublicKeyExponent", Base64.getEncoder().encodeToString(BigIntegers.asUnsignedByteArray(pub.getPublicExponent())));
        db.getCollection("caagents").insertOne(agent);
        id = agent.getObjectId("_id").toHexString();
        dataKey = null;
    }

    private Document claim(MongoCollection<Document> requests) {
        return requests.findOneAndUpdate(and(eq("agentIds", id), eq("status", "not-started")), set("status", "in-progress"));
    }

    /** requestType 1 issues from the CSR with the issuer's template; 2 revokes serialNumberToRevoke (hex). */
    private Document certificate(Document req) {
        try {
            int type = req.getInteger("requestType", 0);
            if (type == 2) {
                String sn = req.getString("serialNumberToRevoke");
                BigInteger serial = sn == null ? null : new BigInteger(sn.trim(), 16);
                if (!issued.containsKey(serial)) {
                    return failed("The CA has not issued a certificate with serial number " + sn);
                }
                issued.put(serial, Objects.requireNonNullElse(req.getString("revocationReason"), "unspecified"));
                return new Document("status", "completed");
            }
            if (type != 1) {
                return failed("Request type " + type + " is not supported");
            }
            String caId = req.getString("caId");
            Document ca = db.getCollection("certissuers").find(eq("_id", ObjectId.isValid(caId) ? new ObjectId(caId) : caId)).first();
            String template = ca == null ? null : ca.getString("template");
            if (!templates.contains(template)) {
                return failed("The CA does not offer the template " + template);
            }
            String csrB64 = req.getString("csr").replaceAll("-----[^-]+-----|\\s", "");
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(csrB64));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(csr.getSubjectPublicKeyInfo()))) {
                return failed("The signature of the CSR does not verify");
            }
            X509v3CertificateBuilder b = builder(caCert.getSubject(), csr.getSubject(), csr.getSubjectPublicKeyInfo(), 365);
            for (Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                Extensions requested = Extensions.getInstance(a.getAttrValues().getObjectAt(0));
                for (ASN1ObjectIdentifier oid : requested.getExtensionOIDs()) {
                    b.addExtension(requested.getExtension(oid));
                }
            }
            X509CertificateHolder cert = b.build(signer());
            issued.put(cert.getSerialNumber(), "");
            return new Document("status", "completed").append("pemCertificate", Base64.getEncoder().encodeToString(cert.getEncoded()));
        } catch (Exception e) {
            return failed("The request could not be processed: " + e);
        }
    }

    private static Document failed(String message) {
        return new Document("status", "failed").append("message", message);
    }

    private X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, SubjectPublicKeyInfo key, int days) {
        long now = System.currentTimeMillis();
        return new X509v3CertificateBuilder(issuer, new BigInteger(127, random).setBit(126), new Date(now - 60_000),
                new Date(now + days * DAY), subject, key);
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate());
    }
}
