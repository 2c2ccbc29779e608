package com.misario.ca.keystores;

import com.misario.ezsign.tokens.KAzureKeyVaultToken;

/**
 * A key store in an Azure Key Vault (KAzureKeyVaultToken). The password is the client secret.
 */
public class KAzureKeyVaultKeyStore extends KCaKeyStore {

    /**
     * @param vaultName a vault name, e.g. "myvault", or the vault's https URL.
     */
    public KAzureKeyVaultKeyStore(String password, String clientId, String tenantId, String vaultName) {
        super(password, KAzureKeyVaultToken::new);
        setProperty("azureKeyVault.clientId", clientId);
        setProperty("azureKeyVault.tenantId", tenantId);
        // The token takes the vault URL.
        setProperty("azureKeyVault.keyVault", vaultName == null || vaultName.startsWith("https://") ? vaultName : "https://" + vaultName + ".vault.azure.net");
    }
}
