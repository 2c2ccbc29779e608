package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.tokens.KAzureKeyVaultToken;
import com.misario.ezsign.tokens.KGoogleKmsToken;
import com.misario.ezsign.tokens.KHsm9000Token;
import com.misario.ezsign.tokens.KPkcs11Token;
import com.misario.ezsign.tokens.KSoftwareToken;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This class forms the base class for channels. A channel is associated with
 * one token.
 *
 */
public class KChannel
{
	String m_name;
	Properties m_props;
	String m_keyStoreRoot;

	KToken m_token;
	/**
	 * Starts null; translate, deleteEverythingFromStore and getAllObjects dereference it, so it
	 * must be assigned before any of them is called.
	 */
	KChannelKeyStore m_channelKeyStore = null;

	String SOFTWARE_TOKEN_STR		= "SOFTWARE";
	String PKCS11_TOKEN_STR 		= "PKCS11";
	String HSM9000_TOKEN_STR 		= "HSM9000";
	String PAYSHIELD_TOKEN_STR 		= "PAYSHIELD";
	String GOOGLEKMS_TOKEN_STR 		= "GOOGLEKMS";
	String AZUREKEYVAULT_TOKEN_STR 	= "AZUREKEYVAULT";

	public static int TYPE_ANY 		= 0;
	public static int TYPE_PKI		= 1;
	public static int TYPE_SYM		= 2;

	/**
	 * Starts enabled, and nothing in this class changes it.
	 */
	boolean m_enabled = true;

	public boolean isEnabled() { return m_enabled; }

	/**
	 * This gets a property.
	 *
	 * @param propertyName the name of the property
	 * @param required if the property is required
	 * @param defaultValue the value to return if the property is not found and not required
	 * @return the value associated with the property.
	 * @throws KEzSignException thrown if the property is required but not found
	 */
	protected String getProperty(String propertyName, boolean required, String defaultValue)
			throws KEzSignException {
		String data = m_props.getProperty(propertyName);

		// An empty value counts as missing, so a blank optional property falls back to
		// defaultValue, which may itself be null.
		if (data == null || data.length() == 0) {
			if (required)
				throw new KEzSignException("The " + propertyName + " property is missing or enpty");
			data = defaultValue;
		}

		return data;
	}

	
	/**
	 * logout of the channel.
	 */
	public void logout() { }

	/**
	 * Tests a password.
	 *
	 * @param password the password
	 */
	public void checkTokenPassword(String password) throws KTokenException {
		String tokenPassword = m_token.getTokenPassword();

		// With no token password set, every check fails, even an empty password that would
		// otherwise match.
		if (tokenPassword == null || tokenPassword.isEmpty())
			throw new KTokenException("The token password has not been set.  Please set passwords via the management utility");

		if (password != null && password.isEmpty())
		{}

		//the password must match the token password exactly
		if (tokenPassword.compareTo(password) != 0)
			throw new KTokenException("The password provided did not verify against the token. Verify passwords are correct or re-run set passwords from the management utility");
	}

	
	/**
	 * Matching is case-insensitive, and HSM9000 and PAYSHIELD both create a KHsm9000Token. An
	 * unrecognised type throws and leaves m_token as it was.
	 */
	protected void createToken(String tokenType, int channelNum, String masterPassword)
			throws KEzSignException, KTokenException {
		if (tokenType.equalsIgnoreCase(SOFTWARE_TOKEN_STR))
			m_token = new KSoftwareToken(m_props, channelNum, masterPassword);
		else if (tokenType.equalsIgnoreCase(PKCS11_TOKEN_STR))
			m_token = new KPkcs11Token(m_props, channelNum, masterPassword);
		else if (tokenType.equalsIgnoreCase(HSM9000_TOKEN_STR) || tokenType.equalsIgnoreCase(PAYSHIELD_TOKEN_STR))
			m_token = new KHsm9000Token(m_props, channelNum, masterPassword);
		else if (tokenType.equalsIgnoreCase(GOOGLEKMS_TOKEN_STR))
			m_token = new KGoogleKmsToken(m_props, channelNum, masterPassword);
		else if (tokenType.equalsIgnoreCase(AZUREKEYVAULT_TOKEN_STR))
			m_token = new KAzureKeyVaultToken(m_props, channelNum, masterPassword);
		else
			throw new KEzSignException("Initialising channel " + m_name + ".  The token type specified " + tokenType + " is not recognised.  Must be " +
					SOFTWARE_TOKEN_STR + ", or " + PKCS11_TOKEN_STR + ", or " + HSM9000_TOKEN_STR + ", or " + GOOGLEKMS_TOKEN_STR + " only.");
	}

	/**
	 * Generate Random bytes.
	 *
	 * @param numBytes the number of bytes
	 * @return random bytes
	 * @throws KEzSignException thrown on error
	 */
	public byte[] generateRandom(int numBytes) throws KEzSignException {
		// Delegates to the token, so createToken must have succeeded first or m_token is null.
		return m_token.generateRandomBytes(numBytes);
	}

	/**
	 * translate Objects contained in the channel keystore to newPassword
	 *
	 * @param newPassword the new passwrod
	 * @throws KEzSignException thrown on error
	 */
	public void translate(String newPassword) throws KEzSignException {

		m_channelKeyStore.translateObjects(newPassword);
	}

	public void deleteEverythingFromStore() throws KEzSignException {
		m_channelKeyStore.deleteEverythingFromStore();
	}

	/**
	 * gets all objects in the channel
	 * @return an array containing all objects
	 * @throws KEzSignException  thrown on error
	 */
	public ArrayList<KObject> getAllObjects() throws KEzSignException {
		// Any exception, checked or runtime, is rethrown as KEzSignException carrying only its
		// message text.
		try {
			return m_channelKeyStore.getAllObjects();
		}
		catch (Exception ex) {
			throw new KEzSignException("Could not obtain all certificates from the channel: " + ex.getMessage());
		}
	}
}
