/*
 * Base of the revocation checkers: checkPath walks a built path and picks each certificate's
 * issuer, while subclasses supply getRevocation for one certificate and its issuer. The shared
 * fetch helper applies the channel timeout to both GET and POST. httpUrls filters the URLs that
 * both subclasses take from certificate extensions.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.path.KPathBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Checks every certificate of a path except a self-signed root against its issuer, the next
 * certificate of the path (or, for a path of the signer alone, the issuer the path builder finds).
 * Fetches time out after channel.N.revocationChecker.timeoutMs milliseconds (default 10000).
 */
public abstract class KRevocationChecker {

    KPathBuilder m_pathBuilder;
    int m_timeoutMs;

    KRevocationChecker(Properties props, int channelNum, KPathBuilder pathBuilder) {
        m_pathBuilder = pathBuilder;
        // A non-numeric timeout throws NumberFormatException when the checker is constructed.
        m_timeoutMs = Integer.parseInt(props.getProperty("channel." + channelNum + ".revocationChecker.timeoutMs", "10000"));
    }

    public void checkPath(ArrayList<X509Certificate> certPath) throws KRevocationException {
        for (int i = 0; i < certPath.size(); i++) {
            X509Certificate cert = certPath.get(i);
            // The skip compares names only; it does not verify a signature.
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                continue;
            String name = cert.getSubjectX500Principal().getName() + " (serial " + cert.getSerialNumber().toString(16) + ")";
            String revoked;
            try {
                // For ee, ca, root this checks ee against ca and ca against root; the first
                // revoked certificate stops the walk.
                X509Certificate issuer = (i + 1 < certPath.size()) ? certPath.get(i + 1) : findIssuer(cert);
                revoked = getRevocation(cert, issuer);
            } catch (Exception e) {
                // Any failure to get an answer, including a missing issuer, fails the check
                // instead of passing the certificate.
                throw new KRevocationException("The revocation status of " + name + " could not be checked. " + e.getMessage());
            }
            if (revoked != null)
                throw new KRevocationException("The certificate " + name + " is revoked. " + revoked);
        }
    }

    private X509Certificate findIssuer(X509Certificate cert) throws Exception {
        // signing=true makes a missing issuer return a short path instead of throwing. The call
        // also overwrites the builder's last path and root, which getSigner and getRoot then
        // report.
        ArrayList<X509Certificate> path = m_pathBuilder.buildPath(cert, true);
        if (path.size() < 2)
            throw new Exception("The issuer certificate was not found");
        return path.get(1);
    }

    /**
     * Returns null when the certificate is good, the revocation reason and date when it is revoked,
     * and throws when no answer could be had.
     */
    abstract String getRevocation(X509Certificate cert, X509Certificate issuer) throws Exception;

    static String describeRevocation(int reason, Date date) {
        // A negative code gives No reason given; other codes use the CRLReason name.
        return (reason < 0 ? "No reason given" : CRLReason.lookup(reason).toString()) + ". Revoked on " + date;
    }

    /**
     * The http(s) URIs among the names.
     */
    static ArrayList<String> httpUrls(GeneralNames names) {
        ArrayList<String> urls = new ArrayList<String>();
        for (GeneralName n : names.getNames()) {
            // The scheme test ignores case and also admits https; other name types are dropped.
            if (n.getTagNo() == GeneralName.uniformResourceIdentifier && n.getName().toString().toLowerCase().startsWith("http"))
                urls.add(n.getName().toString());
        }
        return urls;
    }

    /**
     * GET without a body, POST of the body with the given content type otherwise.
     */
    byte[] fetch(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(m_timeoutMs);
        con.setReadTimeout(m_timeoutMs);
        // Writing a body makes the request a POST; without a body the connection stays a GET.
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        // For an HTTP error status, getInputStream throws an IOException, which the subclasses
        // treat as no answer from that URL.
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        } finally {
            // Disconnect runs whether or not the read succeeded.
            con.disconnect();
        }
    }
}
