/*
 * Small Bouncy Castle helpers that read a subject's common name and wrap a certificate array as a
 * Bouncy Castle certificate store.
 */
package com.misario.ezsign.utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.util.Store;

public class KCertUtils
{
    /**
     * @return the first common name of the subject, or "" if it has none.
     */
    public static String GetCommonName(X509Certificate cert)
    {
        // The subject is re-parsed from its DER encoding, so "first" means first in encoded order.
        // In a multi-valued RDN, only its first attribute is taken.
        RDN[] cns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return cns.length == 0 ? "" : IETFUtils.valueToString(cns[0].getFirst().getValue());
    }

    public static Store<X509CertificateHolder> CertArrayAsStore(X509Certificate[] certs) throws CertificateEncodingException
    {
        // Each certificate is converted as the store is built, so an encoding failure surfaces
        // here as CertificateEncodingException.
        return new JcaCertStore(Arrays.asList(certs));
    }
}
