/*
 * Answers getRevocation from a downloaded CRL. fetchCrl collects the URLs and downloads the CRL,
 * then getRevocation verifies it against the given issuer before reading the entry. Every failure
 * is thrown rather than treated as good, so the caller can fall back or fail.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Fetches the CRL named by the certificate's CRL distribution points (http only, first that
 * answers), checks it is issued and signed by the certificate's issuer and not past its next
 * update, and looks the serial number up in it.
 */
public class KCrlChecker extends KRevocationChecker {

    public KCrlChecker(Properties props, int channelNum, KPathBuilder pathBuilder) {
        super(props, channelNum, pathBuilder);
    }

    @Override
    String getRevocation(X509Certificate cert, X509Certificate issuer) throws Exception {
        X509CRLHolder crl = fetchCrl(new X509CertificateHolder(cert.getEncoded()));
        X509CertificateHolder issuerHolder = new X509CertificateHolder(issuer.getEncoded());
        // Both the name check and the signature check use the issuer passed in, which checkPath
        // takes from the next certificate of the path; a CRL under any other issuer name is
        // rejected.
        if (!crl.getIssuer().equals(issuerHolder.getSubject()) || !crl.isSignatureValid(KPathBuilder.verifierFor(issuer)))
            throw new Exception("The CRL was not issued and signed by " + issuerHolder.getSubject());
        // A CRL without a next update is accepted at any age.
        if (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date()))
            throw new Exception("The CRL expired on " + crl.getNextUpdate());

        X509CRLEntryHolder entry = crl.getRevokedCertificate(cert.getSerialNumber());
        // A serial that is absent from the CRL means the certificate is good.
        if (entry == null)
            return null;
        // An entry without extensions passes null, and a missing reason ends as -1, which
        // describeRevocation turns into No reason given.
        CRLReason reason = CRLReason.getInstance(entry.getExtensions() == null ? null : entry.getExtensions().getExtensionParsedValue(Extension.reasonCode));
        return describeRevocation(reason == null ? -1 : reason.getValue().intValue(), entry.getRevocationDate());
    }

    private X509CRLHolder fetchCrl(X509CertificateHolder cert) throws Exception {
        CRLDistPoint cdp = CRLDistPoint.fromExtensions(cert.getExtensions());
        ArrayList<String> urls = new ArrayList<String>();
        if (cdp != null) {
            for (DistributionPoint dp : cdp.getDistributionPoints()) {
                DistributionPointName dpn = dp.getDistributionPoint();
                // Only full-name points are read; relative names and points without a name add no
                // URL.
                if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME)
                    urls.addAll(httpUrls(GeneralNames.getInstance(dpn.getName())));
            }
        }
        if (urls.isEmpty())
            throw new Exception("The certificate names no http CRL distribution point");

        Exception last = null;
        for (String url : urls) {
            try {
                KSigLog.LogDebug("Fetching CRL from " + url);
                // URLs are tried in listed order; a download that fails or does not parse as a CRL
                // moves on to the next URL.
                return new X509CRLHolder(fetch(url, null, null));
            } catch (Exception e) {
                KSigLog.LogWarning("Could not fetch the CRL from " + url + ". " + e.getMessage());
                last = e;
            }
        }
        // last is always set here, because urls is non-empty and every attempt failed.
        throw new Exception("No CRL could be fetched. " + last.getMessage());
    }
}
