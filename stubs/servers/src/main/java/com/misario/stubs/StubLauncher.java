package com.misario.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in launcher: starts, on 127.0.0.1, the servers that stand in for the outside systems
 * certman and ezsign talk to. MongoDB is mongo-java-server with its memory backend (port from
 * -Dmongo.port, default 27017). With -Dkms.port, the Google Cloud KMS stand-in ({@link KmsStub})
 * too, with the key ring -Dkms.keyRing; it writes its service-account credentials to
 * -Dkms.credentialFile and its TLS certificate to the trust store -Dstubs.trustStore (see
 * {@link StubTls}). With -Dazure.port, the Azure Key Vault and sign-in stand-in
 * ({@link AzureKeyVaultStub}) for the app -Dazure.tenantId, -Dazure.clientId, -Dazure.clientSecret,
 * trusted through the same trust store. It runs until the process is stopped.
 */
public class StubLauncher {

    public static void main(String[] args) throws Exception {
        int mongoPort = Integer.getInteger("mongo.port", 27017);
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", mongoPort);
        System.out.println("MongoDB stand-in on 127.0.0.1:" + mongoPort);
        if (System.getProperty("kms.port") != null) {
            String ring = System.getProperty("kms.keyRing", "projects/stub/locations/local/keyRings/ring");
            KmsStub kms = new KmsStub(Integer.getInteger("kms.port"), ring);
            Path credentials = Path.of(System.getProperty("kms.credentialFile", "kms-credentials.json"));
            Files.writeString(credentials, kms.credentialsJson());
            System.out.println("Google Cloud KMS stand-in on 127.0.0.1:" + kms.port() + ", key ring " + ring
                + ", credentials " + credentials.toAbsolutePath() + ", trust store " + StubTls.get().trustStore.toAbsolutePath());
        }
        if (System.getProperty("azure.port") != null) {
            AzureKeyVaultStub azure = new AzureKeyVaultStub(Integer.getInteger("azure.port"),
                System.getProperty("azure.tenantId", "stub-tenant"), System.getProperty("azure.clientId", "stub-client"),
                System.getProperty("azure.clientSecret", "stub-secret"));
            System.out.println("Azure Key Vault stand-in: vault " + azure.vaultUrl() + " (" + AzureKeyVaultStub.VAULT_HOST
                + " must resolve to 127.0.0.1), AZURE_AUTHORITY_HOST=" + azure.authorityHost()
                + ", trust store " + StubTls.get().trustStore.toAbsolutePath());
        }
        Thread.currentThread().join();
    }
}
