/*
 * Keeps a channel's keys and certificates in a list guarded by the instance lock, and mirrors each
 * one as an encrypted file when disk storage is on. loadObjects replaces the list with what the
 * directory holds, saveObjectAndAddToStore and removeObject change file and list together, and
 * translateObjects rewrites every file under a new password. Lookups go by ID and type, and a
 * certificate is tied to a key pair by finding the stored public key equal to the certificate's.
 * The token is used only to read public keys and to supply the starting password.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The keys and certificates of one channel. Each object is a file in the channel's directory,
 * encrypted under the token password; with saveObjectsToDisk=false they are kept in memory only.
 * A certificate takes the ID of the stored key pair whose public key it holds.
 */
public class KChannelKeyStore
{
    String m_name;
    String m_path;
    KToken m_token;
    String m_password;
    /**
     * Defaults to true; setStoreObjectsToDisk must be called before loadObjects for a channel to
     * stay in memory only.
     */
    boolean m_storeObjectsToDisk = true;
    /**
     * Objects of different types may share an ID, e.g. a key pair's public key, private key and
     * certificate.
     */
    ArrayList<KObject> m_objects = new ArrayList<KObject>();

    public KChannelKeyStore(String name, String path, KToken token)
    {
        m_name = name;
        m_path = path;
        m_token = token;
        m_password = token.getTokenPassword();
    }

    public void setStoreObjectsToDisk(boolean storeObjectsToDisk)
    {
        m_storeObjectsToDisk = storeObjectsToDisk;
    }

    public synchronized void loadObjects() throws KEzSignException
    {
        // With disk storage off, the in-memory list is left as it is.
        if (!m_storeObjectsToDisk)
            return;
        File dir = new File(m_path);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new KEzSignException("Could not create the key store directory " + m_path + " for channel " + m_name);
        // Clearing first makes a second call reload the objects instead of adding them twice.
        m_objects.clear();
        // Only files ending in .obj are read; one unreadable file stops the whole load with an
        // exception.
        for (File f : dir.listFiles((d, n) -> n.endsWith(".obj")))
        {
            try
            {
                String record = new KEncrypt(m_password).decryptData(Files.readString(f.toPath()));
                if (record == null)
                    throw new Exception("the token password does not open it");
                // Record fields: 0 ID, 1 type name, 2 data, 3 curve, 4 AES key size, 5 algorithm
                // ID; the limit -1 keeps empty trailing fields.
                String[] fields = record.split("\n", -1);
                KObject.KObjectType type = KObject.KObjectType.valueOf(fields[1]);
                int alg = Integer.parseInt(fields[5]);
                // Secret keys are rebuilt with their key size, every other type with its curve, an
                // empty curve becoming null.
                m_objects.add(type == KObject.KObjectType.SECRETKEY ? new KObject(fields[0], type, fields[2], fields[4], alg)
                        : new KObject(fields[0], type, fields[2], -1, fields[3].isEmpty() ? null : fields[3], alg));
            }
            catch (Exception e)
            {
                throw new KEzSignException("Could not load the object " + f.getName() + " of channel " + m_name + ". " + e.getMessage());
            }
        }
        KSigLog.LogDebug("Loaded " + m_objects.size() + " objects for channel " + m_name);
    }

    public synchronized ArrayList<KObject> getAllObjects()
    {
        // Returns a copy, so callers can remove objects while iterating, as removeCertFromStore
        // and deleteEverythingFromStore do.
        return new ArrayList<KObject>(m_objects);
    }

    public synchronized ArrayList<X509Certificate> getAllCertificates() throws KEzSignException
    {
        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
        try
        {
            // A certificate that fails to decode aborts the whole list with an exception.
            for (KObject o : m_objects)
                if (o.type() == KObject.KObjectType.CERTIFICATE)
                    certs.add(o.getCertificate());
        }
        catch (Exception e)
        {
            throw new KEzSignException("Could not read the certificates of channel " + m_name + ". " + e.getMessage());
        }
        return certs;
    }

    public String generateObjectId()
    {
        // Random UUIDs make a clash with an existing ID practically impossible, so no lookup is
        // done.
        return UUID.randomUUID().toString();
    }

    synchronized KObject findObject(String id, KObject.KObjectType type)
    {
        // The first object with both the type and the ID wins, i.e. the one added earliest.
        for (KObject o : m_objects)
            if (o.type() == type && o.objectId().equals(id))
                return o;
        return null;
    }

    public KObject getPrivateKeyObj(String id) throws KEzSignException
    {
        KObject o = findObject(id, KObject.KObjectType.PRIVATEKEY);
        if (o == null)
            throw new KEzSignException("No private key with ID " + id + " was found in channel " + m_name);
        return o;
    }

    public KObject getCertObj(String id)
    {
        return findObject(id, KObject.KObjectType.CERTIFICATE);
    }

    public synchronized void saveObjectAndAddToStore(KObject o) throws KEzSignException
    {
        // The file is written before the list changes, so a failed write leaves the list as it
        // was.
        writeObject(o, m_password);
        m_objects.add(o);
    }

    public synchronized void removeObject(KObject o) throws KEzSignException
    {
        // The file is deleted first; if that fails, the object stays in the list and an exception
        // is thrown.
        if (m_storeObjectsToDisk && !getFile(o).delete())
            throw new KEzSignException("Could not delete the object " + o.objectId() + " from channel " + m_name);
        m_objects.remove(o);
    }

    public synchronized void importCertificate(X509Certificate cert) throws KEzSignException
    {
        // The certificate shares its key pair's ID when the store has the matching public key;
        // otherwise it gets a fresh ID.
        String id = getKeyIdForCert(cert);
        try
        {
            // Certificate data is the hex of its DER encoding, which getCertificateId compares as
            // text.
            saveObjectAndAddToStore(new KObject(id.isEmpty() ? generateObjectId() : id, KObject.KObjectType.CERTIFICATE, KConvert.BytesToHexStr(cert.getEncoded()), 0));
        }
        catch (KEzSignException e)
        {
            // Store errors pass through unchanged; only encoding errors are wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new KEzSignException("Could not import the certificate into channel " + m_name + ". " + e.getMessage());
        }
    }

    /**
     * @return the ID of the stored certificate, or "" if it is not in the store.
     */
    public synchronized String getCertificateId(X509Certificate cert)
    {
        try
        {
            // An encoding failure is logged and treated as not found.
            String hex = KConvert.BytesToHexStr(cert.getEncoded());
            for (KObject o : m_objects)
                if (o.type() == KObject.KObjectType.CERTIFICATE && o.data().equals(hex))
                    return o.objectId();
        }
        catch (Exception e)
        {
            KSigLog.LogError("Could not encode the certificate " + cert.getSubjectX500Principal() + ". " + e.getMessage());
        }
        return "";
    }

    public boolean certHasAssociatedKey(X509Certificate cert)
    {
        String id = getKeyIdForCert(cert);
        // True only when a public key matching the certificate and a private key with the same ID
        // both exist.
        return !id.isEmpty() && findObject(id, KObject.KObjectType.PRIVATEKEY) != null;
    }

    /**
     * @return the ID of the stored public key that the certificate holds, or "".
     */
    synchronized String getKeyIdForCert(X509Certificate cert)
    {
        // Keys are compared by their encoded bytes, the X.509 SubjectPublicKeyInfo form for JCA
        // public keys.
        byte[] certKey = cert.getPublicKey().getEncoded();
        for (KObject o : m_objects)
        {
            if (o.type() != KObject.KObjectType.PUBLICKEY)
                continue;
            try
            {
                // The token turns the stored object into a JCA key; objects it cannot read are
                // logged and skipped.
                PublicKey key = m_token.getPublicKey(o);
                if (Arrays.equals(key.getEncoded(), certKey))
                    return o.objectId();
            }
            catch (Exception e)
            {
                KSigLog.LogDebug("Could not read public key " + o.objectId() + ". " + e.getMessage());
            }
        }
        return "";
    }

    public synchronized void removeCertFromStore(X509Certificate cert, boolean alsoDeleteKeys) throws KEzSignException
    {
        String id = getCertificateId(cert);
        if (id.isEmpty())
            throw new KEzSignException("The certificate is not in the store");
        // getCertObj finds the object here, since the ID was just read from a certificate under
        // the same lock.
        removeObject(getCertObj(id));
        // Only the public and private keys with the certificate's ID go; a certificate imported
        // with a fresh ID has none.
        if (alsoDeleteKeys)
            for (KObject o : getAllObjects())
                if (o.objectId().equals(id) && (o.type() == KObject.KObjectType.PUBLICKEY || o.type() == KObject.KObjectType.PRIVATEKEY))
                    removeObject(o);
    }

    public synchronized void deleteEverythingFromStore() throws KEzSignException
    {
        // Iterates over a copy so removeObject can shrink the list; a failed delete stops the loop
        // partway.
        for (KObject o : getAllObjects())
            removeObject(o);
    }

    /**
     * Protects every stored object under the new token password.
     */
    public synchronized void translateObjects(String newPassword) throws KEzSignException
    {
        // File names do not depend on the password, so each write replaces the object's file in
        // place.
        for (KObject o : m_objects)
            writeObject(o, newPassword);
        // The new password is taken only after every file has been written.
        m_password = newPassword;
    }

    File getFile(KObject o)
    {
        // Example: a PRIVATEKEY with ID "ab" whose data has hashCode 0x1f gives
        // PRIVATEKEY_6162_1f.obj. Hex-encoding the ID keeps any of its characters out of the file
        // name.
        return new File(m_path, o.type() + "_" + KConvert.BytesToHexStr(o.objectId().getBytes(StandardCharsets.UTF_8))
                + "_" + Integer.toHexString(o.data().hashCode()) + ".obj");
    }

    void writeObject(KObject o, String password) throws KEzSignException
    {
        if (!m_storeObjectsToDisk)
            return;
        // Fields are joined with newlines in the order loadObjects reads them; a missing curve or
        // key size becomes an empty field.
        String record = String.join("\n", o.objectId(), o.type().name(), o.data(), o.getCurveName() == null ? "" : o.getCurveName(),
                o.getAesKeySize() == null ? "" : o.getAesKeySize(), Integer.toString(o.algorithm()));
        try
        {
            // The whole record is encrypted as one text under the given password, which is the
            // current one except during translateObjects.
            Files.writeString(getFile(o).toPath(), new KEncrypt(password).encryptData(record));
        }
        catch (Exception e)
        {
            throw new KEzSignException("Could not save the object " + o.objectId() + " in channel " + m_name + ". " + e.getMessage());
        }
    }
}
