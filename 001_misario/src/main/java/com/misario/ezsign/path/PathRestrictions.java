/*
 * Holds two DN allow-lists per channel. loadProperties must run before check, which applies the
 * lists to a path that is already built, signer first.
 */
package com.misario.ezsign.path;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

/**
 * Subject and issuer restrictions on a certificate path, read from
 * channel.N.pathRestrictions.subject.M and channel.N.pathRestrictions.issuer.M (M counts from 1 and
 * stops at the first gap). Without entries of a kind, that kind is not restricted. DNs compare in
 * canonical form, so case and spacing do not matter.
 */
public class PathRestrictions {

    ArrayList<X500Principal> m_subjects = new ArrayList<X500Principal>();
    ArrayList<X500Principal> m_issuers = new ArrayList<X500Principal>();

    /**
     * Replaces both lists, so reloading with fewer entries also removes restrictions.
     */
    public void loadProperties(int channelNum, Properties props) throws KEzSignException {
        m_subjects = loadDns(props, "channel." + channelNum + ".pathRestrictions.subject.");
        m_issuers = loadDns(props, "channel." + channelNum + ".pathRestrictions.issuer.");
    }

    private static ArrayList<X500Principal> loadDns(Properties props, String prefix) throws KEzSignException {
        ArrayList<X500Principal> dns = new ArrayList<X500Principal>();
        // Example: with subject.1 and subject.3 set and subject.2 missing, only subject.1 is read.
        for (int i = 1; props.getProperty(prefix + i) != null; i++) {
            try {
                dns.add(new X500Principal(props.getProperty(prefix + i)));
            } catch (IllegalArgumentException e) {
                // A malformed DN aborts the load instead of being skipped; when it is an issuer
                // DN, m_subjects has already been replaced.
                throw new KEzSignException("The value of " + prefix + i + " is not a valid DN. " + e.getMessage());
            }
        }
        return dns;
    }

    /**
     * The signer (first certificate) must have one of the listed subjects, and some certificate in
     * the path must be issued by one of the listed issuers.
     */
    public void check(ArrayList<X509Certificate> certPath) throws KPathException, NoSuchAlgorithmException {
        // The path must hold at least one certificate; only the signer's subject is compared,
        // never those of the intermediates.
        X509Certificate signer = certPath.get(0);
        if (!m_subjects.isEmpty() && !m_subjects.contains(signer.getSubjectX500Principal()))
            throw new KPathException("Path restriction: the signer subject " + signer.getSubjectX500Principal().getName() + " is not one of the permitted subjects");

        if (m_issuers.isEmpty())
            return;
        // Any link qualifies, including a self-signed root whose issuer is its own subject, so
        // listing a root's DN as an issuer admits every path that ends in that root.
        for (X509Certificate c : certPath) {
            if (m_issuers.contains(c.getIssuerX500Principal()))
                return;
        }
        throw new KPathException("Path restriction: no certificate in the path of " + signer.getSubjectX500Principal().getName() + " was issued by a permitted issuer");
    }
}
