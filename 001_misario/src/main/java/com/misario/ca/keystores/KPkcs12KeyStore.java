/*
 * Keeps a CA key in memory as a JCA private key and signs with it through BouncyCastle, without
 * any token. The key comes in by generateKeyPair, by loadKey from the encrypted PKCS#8 that
 * getKeyData gives, or by loadP12, and goes out as key data or, with its certificate, as a PKCS#12
 * from getP12. All protection uses the store password. Every base method that would need a token
 * is overridden, so the token factory is never used.
 */
package com.misario.ca.keystores;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A SOFTWARE key store: the key is made and used in software and kept in a PKCS#12 under the
 * store password. Outside a PKCS#12 (while a CA CSR awaits its certificate) the key data is the
 * PKCS#8 key encrypted under the store password.
 */
public class KPkcs12KeyStore extends KCaKeyStore {
    private PrivateKey m_privateKey;
    private String m_alias;

    public KPkcs12KeyStore(String password) {
        // No token factory: this store never builds a token.
        super(password, null);
    }

    @Override
    public void generateKeyPair(KAlgDetails alg) throws Exception {
        KeyPair kp = alg.generateKeyPair();
        m_privateKey = kp.getPrivate();
        m_publicKey = kp.getPublic();
    }

    @Override
    public String getKeyData() throws Exception {
        // The PKCS#8 encoding is Base64-encoded and then encrypted under the store password;
        // loadKey undoes both steps in reverse order.
        return new KEncrypt(m_password).encryptData(KConvert.ToBase64String(m_privateKey.getEncoded()));
    }

    @Override
    public void loadKey(String keyData) throws Exception {
        String pkcs8 = new KEncrypt(m_password).decryptData(keyData);
        // decryptData gives null when the password does not open the data, which is reported as a
        // wrong store password.
        if (pkcs8 == null) {
            throw new Exception("The key store password does not open the CA key");
        }
        // The Base64 PKCS#8 is parsed as PrivateKeyInfo and converted into a JCA key by the BC
        // provider.
        m_privateKey = new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(PrivateKeyInfo.getInstance(KConvert.B64StringToBytes(pkcs8)));
    }

    @Override
    public void findKeyForCert(X509Certificate cert, KAlgDetails alg) throws Exception {
        throw new Exception("A SOFTWARE key store holds no keys to import a CA from. Import the CA from its PKCS#12 instead");
    }

    @Override
    public ContentSigner getContentSigner(KAlgDetails alg) throws Exception {
        // A plain BC signer hashes and signs in software, so no separate digest step is needed as
        // on the token path.
        return new JcaContentSignerBuilder(alg.getSignatureAlgorithmName()).setProvider("BC").build(m_privateKey);
    }

    @Override
    public String getP12(X509Certificate cert, String alias) throws Exception {
        // BC's AES-protected PKCS#12 type; both the key entry and the whole file are protected by
        // the store password.
        KeyStore ks = KeyStore.getInstance("PKCS12-AES256-AES128", "BC");
        // Loading null creates an empty key store to fill.
        ks.load(null, null);
        ks.setKeyEntry(alias, m_privateKey, m_password.toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, m_password.toCharArray());
        return KConvert.ToBase64String(out.toByteArray());
    }

    /**
     * Makes the first key in the Base64 PKCS#12 the current key.
     *
     * @return the key's certificate. getAlias() then gives its alias.
     */
    public X509Certificate loadP12(String b64P12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(new ByteArrayInputStream(KConvert.B64StringToBytes(b64P12)), m_password.toCharArray());
        // Aliases come in the key store's own order; certificate-only entries are skipped and the
        // first key entry wins.
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                m_alias = alias;
                m_privateKey = (PrivateKey) ks.getKey(alias, m_password.toCharArray());
                return (X509Certificate) ks.getCertificate(alias);
            }
        }
        // Reached when every entry is a certificate or the PKCS#12 is empty.
        throw new Exception("The PKCS#12 holds no private key");
    }

    public String getAlias() {
        return m_alias;
    }
}
