/*
 * Builds one certificate path at a time by walking issuer links upward from the end-entity
 * certificate. It keeps the last path and root in fields that getSigner, getRoot and
 * getAllCertsExceptSignerAndRoot read afterwards. Issuers are searched first among the trusted
 * certificates, then among the extra ones, which persist until reset. Each candidate must match by
 * DN and must actually have signed the child.
 */
package com.misario.ezsign.path;

import com.misario.ezsign.KPathException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Chains a certificate to a self-signed root through the trusted certificates of the channel
 * store and the extra certificates added for one build. Each certificate's signature and validity
 * dates are checked; whether the root is trusted is left to the caller.
 */
public class KPathBuilder {

    /**
     * Both lists are kept free of duplicates by certificate equality; m_path and m_root are
     * replaced on every buildPath call.
     */
    ArrayList<X509Certificate> m_trustedCerts = new ArrayList<X509Certificate>();
    ArrayList<X509Certificate> m_otherCerts = new ArrayList<X509Certificate>();
    ArrayList<X509Certificate> m_path = new ArrayList<X509Certificate>();
    X509Certificate m_root = null;

    /**
     * The builder reads no channel setting.
     */
    public KPathBuilder(Properties props, int channelNum) {
    }

    public void addTrustedCert(X509Certificate cert) {
        if (!m_trustedCerts.contains(cert))
            m_trustedCerts.add(cert);
    }

    /**
     * Adds an untrusted certificate that helps the next builds, until reset().
     */
    public void addCert(X509Certificate cert) {
        if (!m_otherCerts.contains(cert))
            m_otherCerts.add(cert);
    }

    /**
     * Only the extra certificates are dropped; trusted certificates stay for the builder's
     * lifetime.
     */
    public void reset() {
        m_otherCerts.clear();
    }

    /**
     * Returns the path, signer first and self-signed root last. For signing, a path whose issuer is
     * missing ends where the certificates run out and getRoot() returns null; otherwise that fails.
     */
    public ArrayList<X509Certificate> buildPath(X509Certificate eeCert, boolean signing) throws KPathException {
        // Fresh state for each build, so the getters never mix the results of two builds.
        m_path = new ArrayList<X509Certificate>();
        m_root = null;
        X509Certificate cert = eeCert;
        while (cert != null) {
            try {
                // Every certificate on the way must be within its dates, the root included; one
                // expired intermediate fails the whole build even when signing.
                cert.checkValidity();
            } catch (CertificateException e) {
                throw new KPathException("The certificate " + cert.getSubjectX500Principal().getName() + " is not within its validity dates. " + e.getMessage());
            }
            m_path.add(cert);
            // A matching subject and issuer alone does not end the walk; the certificate must also
            // verify under its own key.
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && isSignedBy(cert, cert)) {
                m_root = cert;
                return m_path;
            }
            cert = findIssuer(cert);
        }
        if (!signing)
            throw new KPathException("Path Build Error: no issuer certificate with a valid signature was found for " + m_path.get(m_path.size() - 1).getSubjectX500Principal().getName());
        return m_path;
    }

    private X509Certificate findIssuer(X509Certificate cert) {
        ArrayList<X509Certificate> candidates = new ArrayList<X509Certificate>(m_trustedCerts);
        candidates.addAll(m_otherCerts);
        for (X509Certificate c : candidates) {
            // Certificates already in the path are skipped, so two certificates that sign each
            // other cannot loop forever; the first candidate that verifies wins.
            if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !m_path.contains(c) && isSignedBy(cert, c))
                return c;
        }
        return null;
    }

    private static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            // Any failure, such as an unparsable encoding or a key the verifier cannot use, counts
            // as not signed.
            return new X509CertificateHolder(cert.getEncoded()).isSignatureValid(verifierFor(issuer));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A verifier over the certificate's public key, through BouncyCastle so ML-DSA keys work too.
     */
    public static ContentVerifierProvider verifierFor(X509Certificate cert) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider("BC").build(new X509CertificateHolder(cert.getEncoded()));
    }

    public X509Certificate getSigner() {
        return m_path.isEmpty() ? null : m_path.get(0);
    }

    public X509Certificate getRoot() {
        return m_root;
    }

    public ArrayList<X509Certificate> getAllCertsExceptSignerAndRoot() {
        // Example: the path ee, ca, root gives end 2 and returns [ca]; a signing path ee, ca
        // without a root also returns [ca]; a lone self-signed root gives end 0, and min keeps the
        // start at 0, which returns an empty list.
        int end = (m_root == null) ? m_path.size() : m_path.size() - 1;
        return new ArrayList<X509Certificate>(m_path.subList(Math.min(1, end), end));
    }
}
