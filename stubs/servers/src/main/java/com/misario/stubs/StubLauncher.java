package com.misario.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in launcher: starts, on 127.0.0.1, the servers that stand in for the outside systems
 * certman and ezsign talk to. MongoDB is mongo-java-server with its memory backend (port from
 * -Dmongo.port, default 27017). The payShield HSM stand-in starts when -Dpayshield.port is given
 * (header length from -Dpayshield.headerLen, default 4). The Microsoft CA agent stand-in starts with
 * -Dmsagent=true: it joins the MongoDB at -Dmsagent.mongoUri (default this launcher's, database
 * certman) as -Dmsagent.fqdn (default msagent.local) and offers -Dmsagent.templates (comma-separated,
 * default WebServer,User). With -Dkms.port, the Google Cloud KMS stand-in ({@link KmsStub}), with the
 * key ring -Dkms.keyRing; it writes its service-account credentials to -Dkms.credentialFile and its
 * TLS certificate to the trust store -Dstubs.trustStore (see {@link StubTls}). With -Dazure.port, the
 * Azure Key Vault and sign-in stand-in ({@link AzureKeyVaultStub}) for the app -Dazure.tenantId,
 * -Dazure.clientId, -Dazure.clientSecret, trusted through the same trust store. It runs until the
 * process is stopped.
 */
public class StubLauncher {

    public static void main(String[] args) throws Exception {
        int mongoPort = Integer.getInteger("mongo.port", 27017);
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", mongoPort);
        System.out.println("MongoDB stand-in on 127.0.0.1:" + mongoPort);
        Integer payShieldPort = Integer.getInteger("payshield.port");
        if (payShieldPort != null) {
            new PayShieldServer(payShieldPort, Integer.getInteger("payshield.headerLen", 4));
            System.out.println("payShield stand-in on 127.0.0.1:" + payShieldPort);
        }
        if (Boolean.getBoolean("msagent")) {
            new MsCaAgent(System.getProperty("msagent.mongoUri", "mongodb://127.0.0.1:" + mongoPort + "/certman"),
                    System.getProperty("msagent.fqdn", "msagent.local"),
                    List.of(System.getProperty("msagent.templates", "WebServer,User").split(","))).start();
            System.out.println("Microsoft CA agent stand-in on the MongoDB stand-in");
        }
        Integer kmsPort = Integer.getInteger("kms.port");
        if (kmsPort != null) {
            String ring = System.getProperty("kms.keyRing", "projects/stub/locations/local/keyRings/ring");
            KmsStub kms = new KmsStub(kmsPort, ring);
            Path credentials = Path.of(System.getProperty("kms.credentialFile", "kms-credentials.json"));
            Files.writeString(credentials, kms.credentialsJson());
            System.out.println("Google Cloud KMS stand-in on 127.0.0.1:" + kms.port() + ", key ring " + ring
                + ", credentials " + credentials.toAbsolutePath() + ", trust store " + StubTls.get().trustStore.toAbsolutePath());
        }
        Integer azurePort = Integer.getInteger("azure.port");
        if (azurePort != null) {
            AzureKeyVaultStub azure = new AzureKeyVaultStub(azurePort,
                System.getProperty("azure.tenantId", "stub-tenant"), System.getProperty("azure.clientId", "stub-client"),
                System.getProperty("azure.clientSecret", "stub-secret"));
            System.out.println("Azure Key Vault stand-in: vault " + azure.vaultUrl() + " (" + AzureKeyVaultStub.VAULT_HOST
                + " must resolve to 127.0.0.1), AZURE_AUTHORITY_HOST=" + azure.authorityHost()
                + ", trust store " + StubTls.get().trustStore.toAbsolutePath());
        }
        Thread.currentThread().join();
    }
}
