/*
 * Runs a channel of AES keys: the constructor reads the channel.N properties, creates the token
 * and loads the channel key store, and the other methods look keys up by label and let the token
 * generate, delete, encrypt and decrypt with them. A key's label is its object ID in the key
 * store. A disabled channel stops the constructor before any token or key store exists.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEncipherException;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A channel of AES keys. The keys are made and used on the token and kept by label in the
 * channel's key store.
 */
public class KSymmetricChannel extends KChannel {

    public KSymmetricChannel(String keyStoreRoot, String channelName, int channelNum, Properties props, String masterPassword) throws KEzSignException, KTokenException {
        m_name = channelName;
        m_props = props;
        m_keyStoreRoot = keyStoreRoot;

        String propStartStr = "channel." + channelNum + ".";
        // The flag defaults to "true" and is compared without regard to case, so "TRUE" also
        // enables the channel.
        m_enabled = getProperty(propStartStr + "enabled", false, "true").compareToIgnoreCase("true") == 0;
        if (!m_enabled)
            return;

        createToken(getProperty(propStartStr + "tokenType", true, ""), channelNum, masterPassword);

        // Objects live under keyStoreRoot/channelName, e.g. /keys/aes for a channel named aes.
        m_channelKeyStore = new KChannelKeyStore(channelName, m_keyStoreRoot + "/" + m_name, m_token);
        // Set before loadObjects, so a channel with saveObjectsToDisk=false reads nothing from
        // disk.
        m_channelKeyStore.setStoreObjectsToDisk(getProperty(propStartStr + "saveObjectsToDisk", false, "true").compareToIgnoreCase("true") == 0);
        m_channelKeyStore.loadObjects();
    }

    public ArrayList<KObject> getAllAesKeys() throws KEzSignException {
        ArrayList<KObject> keys = new ArrayList<KObject>();
        for (KObject o : m_channelKeyStore.getAllObjects())
            if (o.type() == KObject.KObjectType.SECRETKEY)
                keys.add(o);
        return keys;
    }

    KObject getAesKey(String label) throws KEzSignException {
        // The label is the object ID; a missing label throws KEzSignException, not
        // KEncipherException.
        KObject key = m_channelKeyStore.findObject(label, KObject.KObjectType.SECRETKEY);
        if (key == null)
            throw new KEzSignException("No AES key with label " + label + " was found in channel " + m_name);
        return key;
    }

    public void generateAESKey(int keySize, String label) throws KEzSignException, KTokenException {
        // The size is checked on the token first, so an unsupported size fails before anything is
        // generated.
        m_token.checkSymmetricSupport(keySize);
        m_channelKeyStore.saveObjectAndAddToStore(m_token.generateAESKey(keySize, label));
    }

    public void deleteAesKey(String label) throws KEzSignException {
        KObject key = getAesKey(label);
        // The token deletes first; if it throws, the store entry and its file remain.
        m_token.deleteAESKey(key);
        m_channelKeyStore.removeObject(key);
        KSigLog.LogEvent("Deleted AES key " + label + " from channel " + m_name);
    }

    public byte[] encryptData(String label, byte[] clearData) throws KEncipherException, KEzSignException {
        KObject key = getAesKey(label);
        // Only token failures become KEncipherException; a missing label has already thrown
        // KEzSignException from getAesKey.
        try {
            return m_token.encryptData(key, clearData);
        }
        catch (KEzSignException e) {
            throw new KEncipherException("Could not encrypt with AES key " + label + ". " + e.getMessage());
        }
    }

    public byte[] decryptData(String label, byte[] encData) throws KEncipherException, KEzSignException {
        KObject key = getAesKey(label);
        try {
            return m_token.decryptData(key, encData);
        }
        catch (KEzSignException e) {
            throw new KEncipherException("Could not decrypt with AES key " + label + ". " + e.getMessage());
        }
    }

    @Override
    public void logout() {
        // The token is null when the channel was disabled, so there is nothing to disconnect.
        if (m_token != null)
            m_token.disconnect();
    }
}
