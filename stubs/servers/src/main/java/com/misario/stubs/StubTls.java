package com.misario.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The TLS identity of the stand-ins for Google Cloud KMS and Azure Key Vault: one self-signed
 * certificate per JVM for 127.0.0.1 and the stand-in vault's host name, and a PKCS#12 trust store
 * holding it (password {@value #TRUST_STORE_PASSWORD}) for the JVM that talks to them
 * (-Djavax.net.ssl.trustStore, or ezsign's tls.trustStore.* settings). The trust store is written
 * to -Dstubs.trustStore, else to a temporary file.
 */
public final class StubTls {

    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static StubTls instance;

    public final Path trustStore;
    final KeyManagerFactory keyManagers;
    private final SSLContext sslContext;

    public static synchronized StubTls get() throws Exception {
        if (instance == null) instance = new StubTls();
        return instance;
    }

    private StubTls() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair pair = gen.generateKeyPair();
        X500Name dn = new X500Name("CN=stand-ins on 127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
            new Date(now - 60_000), new Date(now + 365L * 86_400_000), dn, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
            new GeneralName(GeneralName.dNSName, AzureKeyVaultStub.VAULT_HOST)}));
        X509Certificate cert = new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));

        char[] pwd = TRUST_STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null);
        keyStore.setKeyEntry("stub", pair.getPrivate(), pwd, new Certificate[] {cert});
        keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, pwd);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("stub", cert);
        String file = System.getProperty("stubs.trustStore");
        trustStore = file != null ? Path.of(file) : Files.createTempFile("stub-truststore", ".p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, pwd);
        }
    }

    /** An HTTPS server on 127.0.0.1 (port 0 = any free port) with this identity, not yet started. */
    HttpsServer httpsServer(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }
}
