/*
 * Mutable Spring Data MongoDB document for one configured key store, kept in the keystores
 * collection. A name, a type string and a password sit beside three groups of backend settings:
 * PKCS#11, Azure Key Vault and Google Cloud KMS. Every entry carries all three groups whether or
 * not its type uses them. The class only stores values, with no constructor logic, no validation
 * and no link between the type string and which group is filled, so keeping them consistent is
 * left to the code that builds entries.
 */
package com.misario.pki.certman.model.keystore;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "keystores")
public class KeyStoreEntry {
    /**
     * String id mapped to the document's _id; Spring Data lets MongoDB generate one on insert when
     * it is null.
     */
    @Id
    private String id;
    private String name;
    /**
     * Free-form string: nothing here checks it against the KeyStoreType constants or against which
     * backend fields are set.
     */
    private String keyStoreType;
    /**
     * Stored and returned exactly as given; this class does no encoding or decoding of it.
     */
    private String password;

    // PKCS#11 properties
    private String pkcs11Library;
    /**
     * Primitive int, so it reads 0 both when never set and when slot 0 was chosen; the two cases
     * can't be told apart here.
     */
    private int pkcs11Slot;
    /**
     * Boxed Boolean, so it is null when unset, separate from false; unboxing a null value into a
     * boolean throws NullPointerException.
     */
    private Boolean pkcsllUseModuleProtection;
    private String pkcs11HsmModel;

    // Azure KV properties
    private String azureKeyVaultClientId;
    private String azureKeyVaultTenantId;
    private String azureKeyVaultName;

    // Google KMS Properties
    private String googleKmsProject;
    private String googleKmsLocation;
    private String googleKmsKeyRing;
    /**
     * Credential JSON held as one opaque string; it is not parsed or checked here.
     */
    private String googleKmsJsonCredentialString;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getPkcs11Library() {
        return pkcs11Library;
    }

    public void setPkcs11Library(String pkcs11Library) {
        this.pkcs11Library = pkcs11Library;
    }

    public int getPkcs11Slot() {
        return pkcs11Slot;
    }

    public void setPkcs11Slot(int pkcs11Slot) {
        this.pkcs11Slot = pkcs11Slot;
    }

    public Boolean getPkcsllUseModuleProtection() {
        return pkcsllUseModuleProtection;
    }

    public void setPkcsllUseModuleProtection(Boolean pkcsllUseModuleProtection) {
        this.pkcsllUseModuleProtection = pkcsllUseModuleProtection;
    }

    public String getPkcs11HsmModel() {
        return pkcs11HsmModel;
    }

    public void setPkcs11HsmModel(String pkcs11HsmModel) {
        this.pkcs11HsmModel = pkcs11HsmModel;
    }

    public String getAzureKeyVaultClientId() {
        return azureKeyVaultClientId;
    }

    public void setAzureKeyVaultClientId(String azureKeyVaultClientId) {
        this.azureKeyVaultClientId = azureKeyVaultClientId;
    }

    public String getAzureKeyVaultTenantId() {
        return azureKeyVaultTenantId;
    }

    public void setAzureKeyVaultTenantId(String azureKeyVaultTenantId) {
        this.azureKeyVaultTenantId = azureKeyVaultTenantId;
    }

    public String getAzureKeyVaultName() {
        return azureKeyVaultName;
    }

    public void setAzureKeyVaultName(String azureKeyVaultName) {
        this.azureKeyVaultName = azureKeyVaultName;
    }

    public String getGoogleKmsProject() {
        return googleKmsProject;
    }

    public void setGoogleKmsProject(String googleKmsProject) {
        this.googleKmsProject = googleKmsProject;
    }

    public String getGoogleKmsLocation() {
        return googleKmsLocation;
    }

    public void setGoogleKmsLocation(String googleKmsLocation) {
        this.googleKmsLocation = googleKmsLocation;
    }

    public String getGoogleKmsKeyRing() {
        return googleKmsKeyRing;
    }

    public void setGoogleKmsKeyRing(String googleKmsKeyRing) {
        this.googleKmsKeyRing = googleKmsKeyRing;
    }

    public String getGoogleKmsJsonCredentialString() {
        return googleKmsJsonCredentialString;
    }

    public void setGoogleKmsJsonCredentialString(String googleKmsJsonCredentialString) {
        this.googleKmsJsonCredentialString = googleKmsJsonCredentialString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
