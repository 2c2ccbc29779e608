/*
 * Exposes an Azure Key Vault as a signing and encryption token. The constructor reads client,
 * tenant and vault settings, then builds one credential and key client that every later call
 * reuses. RSA and EC key pairs are created in the vault as hardware-protected keys, and each
 * KObject carries the vault key ID in its data. Signing and AES key wrapping go through per-key
 * CryptographyClients that are cached until disconnect. AES keys are made in software, wrapped by
 * a vault RSA key, and unwrapped on every encrypt or decrypt, with the soft token doing the cipher
 * work.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.channels.KKeyParams;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.shaded.azure.core.http.rest.PagedIterable;
import com.misario.shaded.azure.identity.ClientSecretCredential;
import com.misario.shaded.azure.identity.ClientSecretCredentialBuilder;
import com.misario.shaded.azure.security.keyvault.certificates.CertificateClient;
import com.misario.shaded.azure.security.keyvault.certificates.CertificateClientBuilder;
import com.misario.shaded.azure.security.keyvault.certificates.models.CertificateProperties;
import com.misario.shaded.azure.security.keyvault.certificates.models.KeyVaultCertificateWithPolicy;
import com.misario.shaded.azure.security.keyvault.keys.KeyClient;
import com.misario.shaded.azure.security.keyvault.keys.KeyClientBuilder;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.CryptographyClient;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.CryptographyClientBuilder;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.models.KeyWrapAlgorithm;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.models.SignResult;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.models.SignatureAlgorithm;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.models.UnwrapResult;
import com.misario.shaded.azure.security.keyvault.keys.cryptography.models.WrapResult;
import com.misario.shaded.azure.security.keyvault.keys.models.CreateEcKeyOptions;
import com.misario.shaded.azure.security.keyvault.keys.models.CreateRsaKeyOptions;
import com.misario.shaded.azure.security.keyvault.keys.models.KeyCurveName;
import com.misario.shaded.azure.security.keyvault.keys.models.KeyProperties;
import com.misario.shaded.azure.security.keyvault.keys.models.KeyType;
import com.misario.shaded.azure.security.keyvault.keys.models.KeyVaultKey;
import com.misario.shaded.azure.security.keyvault.keys.models.KeyVaultKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KAzureKeyVaultToken extends KToken {
	
	/**
	 * Middle part of every property key this token reads, so the client ID is looked up as
	 * propStartStr() + "azureKeyVault.clientId".
	 */
	static public String TOKEN_PROP_NAME = "azureKeyVault";
	static public int DEFAULT_PRIVATE_KEY_EXPIRY_YEARS = 10;

	String m_clientId;
	String m_tenantId;
	String m_keyVaultName;
	/**
	 * The constructor overwrites this starting value. It ends up as the property value, or
	 * DEFAULT_EC_CURVE when the property is empty.
	 */
	String m_importCurveName = "secp256r1";
	
	static public String DEFAULT_EC_CURVE = "secp256r1";
	
	/**
	 * Built once by createClient and used for key creation, listing and deletion. Null until the
	 * constructor finishes.
	 */
	KeyClient m_keyClient = null;
	ClientSecretCredential m_clientSecretCredential  = null;
	
	/**
	 * Cache of crypto clients keyed by full vault key ID. Two IDs naming the same key in different
	 * forms get separate entries.
	 */
	HashMap<String, CryptographyClient> m_cryptoClients = new HashMap<String, CryptographyClient>();
	
	/**
	 * Does the local work for AES: it generates the raw AES key and runs the symmetric cipher once
	 * a key has been unwrapped.
	 */
	private KSoftwareToken m_softToken = null;
	
	public KAzureKeyVaultToken(Properties props, int channelNum, String masterPassword) throws KTokenException
	{
		// The client secret is taken from m_password, which the superclass sets from these
		// arguments.
		super(props, channelNum, masterPassword);
	
		// We need client Id, tenant Id and even though in reality this is the secret we call it a password
		String propName = propStartStr()+TOKEN_PROP_NAME+".clientId";
		// Clients and tenant ID must be read before initialise runs, because createClient builds
		// the credential from them. Any missing value stops construction with a KTokenException.
		m_clientId = props.getProperty(propName);
		if (m_clientId == null || m_clientId.length() == 0)
			throw new KTokenException(propName + " - No clientId has been specified.  This is required for an Azure Key Vault token."); 
		
		propName = propStartStr()+TOKEN_PROP_NAME+".tenantId";
		m_tenantId = props.getProperty(propName);
		if (m_tenantId == null || m_tenantId.length() == 0)
			throw new KTokenException(propName + " - No tenantId has been specified.  This is required for an Azure Key Vault token."); 
		
		// Now, which key vault?
		propName = propStartStr() + TOKEN_PROP_NAME + ".keyVault";
		// This value goes unchanged to vaultUrl, so it must be something the builder accepts as a
		// vault URL, not only a short name.
		m_keyVaultName = props.getProperty(propName);
		if (m_keyVaultName == null || m_keyVaultName.length() == 0)
			throw new KTokenException(propName + " - No keyVault has been specified.  This is required for an Azure Key Vault token."); 
		
		propName = propStartStr() + TOKEN_PROP_NAME + ".importCurveName";
		m_importCurveName = props.getProperty(propName);
		if (m_importCurveName == null || m_importCurveName.length() == 0)
			m_importCurveName = DEFAULT_EC_CURVE;
		
		// The soft token is built from the same properties and channel, so its own configuration
		// rules apply here too.
		m_softToken = new KSoftwareToken(props, channelNum, masterPassword);
		
		initialise();	
	}
	
	
	private void initialise() throws KTokenException
	{
		createClient();
	}
	
	/**
	 * Returns the cached client for keyId, or builds and caches a new one. A failed build is
	 * rethrown with the vault name added, and nothing is cached for that key.
	 */
	private CryptographyClient getCryptoClient(String keyId) throws Exception
	{
		if (m_cryptoClients.containsKey(keyId))
			return m_cryptoClients.get(keyId);
		
		// need to get the crypto client if have not done yet
		try {
			CryptographyClient cryptoClient = new CryptographyClientBuilder()
				    .credential(m_clientSecretCredential)
				    .keyIdentifier(keyId)
				    .buildClient();
			m_cryptoClients.put(keyId, cryptoClient);
			
			return cryptoClient;
		}
		catch(Exception e) {
			throw new Exception("Could not get a reference to key with Azure reference: "+keyId + " Check that this key exists in the "+m_keyVaultName+" key vault and is accessable. More details: "+e.getMessage());
		}
		
	}
	
	private void createClient() throws KTokenException
	{
		try {
			// Build the client secret credential for the azure identity provider
			m_clientSecretCredential = new ClientSecretCredentialBuilder()
				    .clientId(m_clientId)
				    .clientSecret(m_password)
				    .tenantId(m_tenantId)
				    .build();
		}
		catch(Exception e) {
			throw new KTokenException("Failed to authenticate to Azure using the client Id, client secret and tenant Id provided. More details: "+e.getMessage());
		}
		
		// Now use the client credential to authenticate to the key vault
		try {
			m_keyClient = new KeyClientBuilder()
		    .vaultUrl(m_keyVaultName)
		    .credential(m_clientSecretCredential)
		    .buildClient();
		}
		catch(Exception e) {
			throw new KTokenException("Authenticated OK but could not connect to the key vault specified: "+ m_keyVaultName + " More details: "+e.getMessage());
		}
	}
	
	@Override
	public void checkAsymmetricSupport(int signatureHash, KKeyParams keyParams) throws KTokenException
	{
		// Accepts any hash and key parameters; an unsupported combination is only rejected later
		// by the vault.
		return;
	}
	
	/**
	 * Checks whether symmetric encryption is supported by the token
	 * @throws KTokenException
	 */
	@Override
	public void checkSymmetricSupport(int keySize) throws KTokenException
	{
		// Accepts any key size, so generateAESKey's check always passes.
		return;
	}

	@Override
	public PublicKey getPublicKey(KObject publicKeyObject) throws KEzSignException	
	{
		// The key object's data must hold a full vault key ID, as written by the key-generation
		// and listing methods.
		if (publicKeyObject == null)
			throw new KEzSignException("Could not get public key as the key object was null");
		
		try {
			PublicKey pubKey = null;
			if (publicKeyObject.algorithm() == KAlgorithmUtils.ECDSA) {
				// Fetches the key from the vault on every call and converts it to a JCA EC public
				// key. The public part is not cached.
				pubKey = getCryptoClient(publicKeyObject.data()).getKey().getKey().toEc().getPublic();
			}
			else if (publicKeyObject.algorithm() == KAlgorithmUtils.RSA) {
				pubKey = getCryptoClient(publicKeyObject.data()).getKey().getKey().toRsa().getPublic();
			}
			else {
				throw new KEzSignException("Could not get public key as the object type was unknown - must be RSA or EC");
			}
			return pubKey;
		}
		catch(Exception e) {
			// Every failure, including the unknown-type case above, is rethrown with this prefix.
			throw new KEzSignException("Could not get public key. Error: "+ e.getMessage());
		}
	}

	@Override
	public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException 
	{
		KSigLog.LogDebug("Azure KeyVault Token: Generating RSA key pair of length " + keySize + " with ID " + keyId + "...");

		try {
			// Creates a hardware-protected RSA key named keyId in the vault. The private key never
			// leaves Azure; only its ID is kept.
			KeyVaultKey rsaKey = m_keyClient.createRsaKey(new CreateRsaKeyOptions(keyId).setHardwareProtected(true).setKeySize(keySize));
			
			// Both halves hold the same vault key ID and differ only by object type, so either one
			// can be used to reach the vault key.
			KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, rsaKey.getId(), KAlgorithmUtils.RSA),
					new KObject(keyId, KObject.KObjectType.PRIVATEKEY, rsaKey.getId(), KAlgorithmUtils.RSA));
			
			KSigLog.LogDebug("Azure KeyVault Token: Key pair created OK");
			
			return kp;
		}
		catch (Exception e) {
			throw new KEzSignException(e.getMessage());
		}
	}
	
	private KeyCurveName getAzureCurveName(String curveName) throws Exception
	{
		// The P_256 starting value is always replaced or the method throws. Matching ignores case,
		// so "SECP384R1" maps to P_384.
		KeyCurveName aszureCurveName = KeyCurveName.P_256;

		if(curveName.compareToIgnoreCase("secp521r1") == 0) {
			aszureCurveName = KeyCurveName.P_521;
		}
		else if(curveName.compareToIgnoreCase("secp384r1") == 0) {
			aszureCurveName = KeyCurveName.P_384;
		}
		else if(curveName.compareToIgnoreCase("secp256r1") == 0) {
			aszureCurveName = KeyCurveName.P_256;
		}
		else if(curveName.compareToIgnoreCase("secp256k1") == 0) {
			aszureCurveName = KeyCurveName.P_256K;
		}
		else
			throw new Exception("Curve: " + curveName + " is not supported by Azure Key Vault");

		return aszureCurveName;
	}
	
	private SignatureAlgorithm getAzureSignatureAlg(KObject key) throws Exception
	{
		// Non-ECDSA keys, meaning RSA here, keep this value built from the fixed string. EC keys
		// get the ES algorithm that matches their curve name.
		SignatureAlgorithm signatureAlg = SignatureAlgorithm.fromString("RsNull");
		
		if(key.algorithm() == KAlgorithmUtils.ECDSA) {
			// The curve name comes from the KObject, not from the vault. For listed keys it is
			// m_importCurveName, so a vault key on another curve is signed with the algorithm of
			// the configured curve.
			String curveName = key.getCurveName();
			if(curveName.compareToIgnoreCase("secp521r1") == 0) {
				signatureAlg = SignatureAlgorithm.ES512;
			}
			else if(curveName.compareToIgnoreCase("secp384r1") == 0) {
				signatureAlg = SignatureAlgorithm.ES384;
			}
			else if(curveName.compareToIgnoreCase("secp256r1") == 0) {
				signatureAlg = SignatureAlgorithm.ES256;
			}
			else if(curveName.compareToIgnoreCase("secp256k1") == 0) {
				signatureAlg = SignatureAlgorithm.ES256K;
			}
			else
				throw new Exception("Curve: " + curveName + " is not supported by Azure Key Vault");
		}
		
		return signatureAlg;
	}

	@Override
	public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException 
	{
		KSigLog.LogDebug("Azure KeyVault Token: Generating ECDSA key pair with curve " + curveName + " and ID " + keyId + "...");
		
		try {
			// An unsupported curve name throws from getAzureCurveName before any vault call, and
			// the caller gets a KEzSignException carrying that message.
			KeyVaultKey ecKey = m_keyClient.createEcKey(new CreateEcKeyOptions(keyId).setCurveName(getAzureCurveName(curveName)).setHardwareProtected(true));
			
			// The curve name is stored on both objects because getAzureSignatureAlg reads it later
			// to pick ES256, ES384, ES512 or ES256K. The handle is 0 because no PKCS#11 handle
			// exists here.
			KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, ecKey.getId(), 0L, curveName, KAlgorithmUtils.ECDSA),
					new KObject(keyId, KObject.KObjectType.PRIVATEKEY, ecKey.getId(), 0L, curveName, KAlgorithmUtils.ECDSA));
			
			KSigLog.LogDebug("Azure KeyVault Token: ECDSA Key pair created OK");
			
			return kp;
		}
		catch (Exception e) {
			throw new KEzSignException(e.getMessage());
		}

	}

	@Override
	public ArrayList<KObject> getAllPrivateKeys() throws KTokenException
	{
		ArrayList<KObject> privateKeys = new ArrayList<>();
		
		// The listing is paged and fetched lazily as the loop advances. Each enabled key costs one
		// more getKey call.
		PagedIterable<KeyProperties> allProps = m_keyClient.listPropertiesOfKeys();
		for (KeyProperties p : allProps)
		{
			if (p.isEnabled())
			{
				KeyVaultKey key = m_keyClient.getKey(p.getName());
				
				// Only the HSM key types RSA_HSM and EC_HSM are returned. Disabled keys, and keys
				// of any other type, are skipped without a log entry.
				if (key.getKeyType() == KeyType.RSA_HSM)
				{
					KObject importedKey = new KObject(key.getName(), KObject.KObjectType.PRIVATEKEY,
							key.getId(), KAlgorithmUtils.RSA);
					privateKeys.add(importedKey);
					KSigLog.LogEvent("Found RSA key: "+ key.getId());
				}
				else if (key.getKeyType() == KeyType.EC_HSM)
				{
					KObject importedKey = new KObject(key.getName(), KObject.KObjectType.PRIVATEKEY,
							key.getId(), 0l, m_importCurveName, KAlgorithmUtils.ECDSA);
					privateKeys.add(importedKey);
					KSigLog.LogEvent("Found ECDSA key: "+ key.getId());
				}					
			}
		}
		
		return privateKeys;
	}

	@Override
	public ArrayList<KObject> getAllPublicKeys() throws KTokenException
	{
		// Public keys are built from the private-key listing, so this makes the same vault calls
		// and returns one entry per RSA or EC private key.
		ArrayList<KObject> privateKeys = getAllPrivateKeys();
		ArrayList<KObject> publicKeys = new ArrayList<>();
		
		if (privateKeys != null && privateKeys.size() > 0)
		{
			for (KObject o : privateKeys)
			{
				if (o.algorithm() == KAlgorithmUtils.RSA)
				{
					// RSA keys we cannot derive so we just get a key with the detail of the public key to query with
					publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, 
							o.data(), KAlgorithmUtils.RSA));
				}
				else
				if (o.algorithm() == KAlgorithmUtils.ECDSA)
				{
					// Handle and curve are copied so that EC public objects match their private
					// partners.
					publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, 
							o.data(), o.getP11Handle(), o.getCurveName(), KAlgorithmUtils.ECDSA));
				}										
			}
		}
		
		return publicKeys;
	}

	@Override
	public ArrayList<X509Certificate> getAllCertificates() throws KTokenException
	{
		ArrayList<X509Certificate> certs = new ArrayList<>();
		
		try
		{
			// A new certificate client is built on each call from the shared credential; it is not
			// stored in a field.
			CertificateClient client = new CertificateClientBuilder()
		    .vaultUrl(m_keyVaultName)
		    .credential(m_clientSecretCredential)
		    .buildClient();
	
			PagedIterable<CertificateProperties> allProps = client.listPropertiesOfCertificates();
			
			for (CertificateProperties c : allProps)
			{
				if (c.isEnabled())
				{
					KeyVaultCertificateWithPolicy azureCert = client.getCertificate(c.getName());
	
					// getCer returns the DER bytes of the certificate, which the X.509 factory
					// parses. One unparsable certificate makes the whole call fail with a
					// KTokenException.
					byte[] certData = azureCert.getCer();
					
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					ByteArrayInputStream in = new ByteArrayInputStream(certData);
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
					
					certs.add(cert);
				}
			}
		}
		catch(Exception e) {
			throw new KTokenException(e.getMessage());			
		}
		

		
		return certs;
	}

	@Override
	public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException
	{
		// Its this simple
		try
		{
			// The data passed in must already be the hash, since the vault signs a digest with the
			// algorithm picked from the key. Each call is a remote sign operation.
			SignResult sig = getCryptoClient(key.data()).sign(getAzureSignatureAlg(key), data);
			byte[] signature = sig.getSignature();
			if (key.algorithm() == KAlgorithmUtils.ECDSA)
				signature = encodeSignature(signature);
			
			return signature;
		}
		catch(Exception e) {
			throw new KSigningException("There was an error signing the data: "+e.getMessage());
		}
	}

	@Override
	public byte[] generateRandomBytes(int numBytes) throws KEzSignException
	{
		// Always throws; this token gives no random source.
		throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
	}

	@Override
	public KObject generateAESKey(int keySize, String keyId) throws KEzSignException, KTokenException
	{
		// Hardware tokens cannot do the complete job so we need to create a software AES key first
		checkSymmetricSupport(keySize);
		
		KSigLog.LogDebug("Azure KeyVault Token: Generating RSA wrapping key for AES" + keySize + " encryption key with local ID " + keyId + "...");
		
		try {
			// The AES key is made in software; the vault only ever holds the RSA key that wraps
			// it.
			SecretKey aesKey = m_softToken.generateAESKey(keySize);
			
			// Now we get Azure to create a wrapping key based on RSA keys
			
			// Create some RSA keys that will do the wrapping			
			KeyVaultKey rsaKey = m_keyClient.createRsaKey(new CreateRsaKeyOptions(keyId).setHardwareProtected(true).setKeySize(2048));
			
			// Now we wrap that hard AES key with the RSA encryption key just created
			WrapResult result = getCryptoClient(rsaKey.getId()).wrapKey(KeyWrapAlgorithm.RSA_OAEP, aesKey.getEncoded());

			byte[] encryptedKeyData = result.getEncryptedKey();
						
			// Now we need to be able to reverse engineer the allKeyData on decryption so we combine
			// the Azure key ID with the hex string of the wrapped key in braces
			String allKeyData = rsaKey.getId()+"{"+KConvert.BytesToHexStr(encryptedKeyData)+"}";
			// The key size is stored as a string alongside the combined key data.
			KObject wrappedKey = new KObject(keyId, KObject.KObjectType.SECRETKEY, allKeyData,
					Integer.toString(keySize), KAlgorithmUtils.AES);
			
			KSigLog.LogDebug("Azure KeyVault Token Token: AES encryption created OK. Azure Key ID: "+rsaKey.getId());
			
			return wrappedKey;
		}
		catch (Exception e) {
			throw new KEzSignException(e.getMessage());
		}	
	}

	@Override
	public void deleteAESKey(KObject key) throws KEzSignException
	{
		try 
		{
			// extract the Azure wrapping key ID from the AES key data
			String keyId = getAesWrappingKeyId(key);
			// Deletion is only started, by vault key name. The log line below says the key must
			// still be purged before it is fully gone.
			m_keyClient.beginDeleteKey(new KeyVaultKeyIdentifier(keyId).getName());
			
			KSigLog.LogDebug("Azure KeyVault Token: Destroy AES Key with id " + key.objectId() + " initiated. Purge keys to complete");
		}
		catch(Exception e) {
			throw new KEzSignException(e.getMessage());
		}
	}

	private String getAesWrappingKeyId(KObject key) throws KEzSignException
	{
		String allKeyData = key.getAesKeyData();
		// Takes everything before the first '{', so "ID{0A1B}" gives "ID". Data without a brace
		// makes indexOf return -1 and substring throw.
		int endOfKeyId = allKeyData.indexOf('{');
		return allKeyData.substring(0, endOfKeyId);
	}
	
	private byte[] getAesWrappedKey(KObject key) throws KEzSignException
	{
		// allKeyData should be comprised of an Azure key ID and the hard AES key data wrapped with that key
		String allKeyData = key.getAesKeyData();
		// Hex starts after the first '{' and stops before the final character, taken to be '}'.
		// For "ID{0A1B}" that is substring(3, 7), giving "0A1B", which becomes the bytes 0x0A and
		// 0x1B.
		int endOfKeyId = allKeyData.indexOf('{')+1;
		String wrappedKeyHexData = allKeyData.substring(endOfKeyId, allKeyData.length()-1);
		
		return KConvert.HexStrToBytes(wrappedKeyHexData);
	}

	@Override
	public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException
	{
		try {
			String azureKeyId = getAesWrappingKeyId(key);
			byte[] wrappedAesKey = getAesWrappedKey(key);
			// Unwrap the key back to an AES key so we can use it to encrypt stuff
			// using soft token methods
			UnwrapResult result = getCryptoClient(azureKeyId).unwrapKey(KeyWrapAlgorithm.RSA_OAEP, wrappedAesKey);
			
			byte[] clearKeyData = result.getKey();
			SecretKey unWrappedKey = new SecretKeySpec(clearKeyData, 0, clearKeyData.length, "AES");
			
			// The recovered AES key is handed to the soft token, which does the actual cipher
			// work.
			return m_softToken.encryptData(unWrappedKey, clearData);
		}
		catch(Exception e) {
			throw new KEzSignException("There was an error encrypting the data. "+e.getMessage());
		}
	}

	@Override
	public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException
	{
		
		try {
			String azureKeyId = getAesWrappingKeyId(key);
			
			byte[] wrappedAesKey = getAesWrappedKey(key);
			
			// Unwrap the key back to an AES key so we can use it to decrypt stuff
			UnwrapResult result = getCryptoClient(azureKeyId).unwrapKey(KeyWrapAlgorithm.RSA_OAEP, wrappedAesKey);
			
			byte[] clearKeyData = result.getKey();
			SecretKey unWrappedKey = new SecretKeySpec(clearKeyData, 0, clearKeyData.length, "AES");
			
			return m_softToken.decryptData(unWrappedKey, encryptedData);
		}
		catch(Exception e) {
			throw new KEzSignException("There was an error decrypting the data. "+e.getMessage());
		}
	}
	
	@Override
	public boolean needsDigestInfo()
	{
		// Always true for this token, whatever key or algorithm is in use.
		return true;
	}

	@Override
	public void disconnect() 
	{
		// Only the crypto-client cache is cleared. The key client and credential stay, and later
		// calls rebuild crypto clients as needed.
		m_cryptoClients.clear();
	}

}
