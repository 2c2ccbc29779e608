/*
 * Checks one certificate's revocation status over OCSP for a signing channel. getRevocation
 * collects the OCSP responder URLs from the certificate's AIA, builds one DER request and sends it
 * to each URL in turn until checkResponse accepts an answer. checkResponse requires a SUCCESSFUL
 * response signed by a key that isTrustedResponder accepts, an echoed nonce when one was sent, and
 * a fresh answer for the exact CertificateID. It returns null for good and a revocation
 * description for revoked. The constructor fixes, per channel, whether a nonce is sent.
 */
package com.misario.ezsign.revcheck;

import com.misario.ezsign.channels.KChannelKeyStore;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.tokens.KToken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks the OCSP responders named in the certificate's AIA (http only, first that answers). The
 * response must be signed by the certificate's issuer or by a certificate held in the channel
 * store. With channel.N.revocationChecker.ocsp.useNonce=true (default false) the request carries
 * a nonce from the token, which the response must echo. Without a nonce, an answer that has no
 * next update must be at most 15 minutes old.
 */
public class KOcspChecker extends KRevocationChecker {

    /**
     * Equals 900,000 ms (15 × 60 × 1000); the product fits in an int before it is widened to long.
     */
    static final long MAX_AGE_WITHOUT_NEXT_UPDATE_MS = 15 * 60 * 1000;

    KToken m_token;
    KChannelKeyStore m_keyStore;
    /**
     * Any property value other than true, in any letter case, leaves this false.
     */
    boolean m_useNonce;

    public KOcspChecker(Properties props, int channelNum, KToken token, KChannelKeyStore keyStore, KPathBuilder pathBuilder) {
        super(props, channelNum, pathBuilder);
        m_token = token;
        m_keyStore = keyStore;
        m_useNonce = props.getProperty("channel." + channelNum + ".revocationChecker.ocsp.useNonce", "false").equalsIgnoreCase("true");
    }

    @Override
    String getRevocation(X509Certificate cert, X509Certificate issuer) throws Exception {
        // Re-parsing the JCA certificate as a Bouncy Castle holder gives access to its extensions
        // for the AIA lookup.
        X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
        ArrayList<String> urls = new ArrayList<String>();
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(certHolder.getExtensions());
        if (aia != null) {
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                // Only ocsp access descriptions contribute, and other access methods are skipped;
                // URLs keep their AIA order, which is the order they are tried in below.
                if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp))
                    urls.addAll(httpUrls(new GeneralNames(ad.getAccessLocation())));
            }
        }
        // Without a responder URL no request is built and no network call is made, so the caller
        // gets an exception instead of a status.
        if (urls.isEmpty())
            throw new Exception("The certificate names no http OCSP responder");

        // The ID hashes the issuer's name and key with SHA-1 and adds the serial; checkResponse
        // matches each SingleResp against this same object, so the responder must echo these
        // values unchanged.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(issuer.getEncoded()), cert.getSerialNumber());
        OCSPReqBuilder reqBuilder = new OCSPReqBuilder().addRequest(id);
        byte[] nonce = null;
        if (m_useNonce) {
            // Sixteen random bytes from the channel's token; the same array is kept for comparison
            // with the response's nonce extension.
            nonce = m_token.generateRandomBytes(16);
            reqBuilder.setRequestExtensions(new Extensions(Extension.create(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))));
        }
        // Encoded once and reused for every URL, so all responders receive the same nonce.
        byte[] request = reqBuilder.build().getEncoded();

        Exception last = null;
        for (String url : urls) {
            try {
                KSigLog.LogDebug("Sending OCSP request to " + url);
                // Any failure (transport, parsing, trust, nonce, freshness or unknown status) is
                // caught so the next URL is tried; only a good or revoked result leaves the loop.
                return checkResponse(new OCSPResp(fetch(url, request, "application/ocsp-request")), id, nonce, issuer);
            } catch (Exception e) {
                KSigLog.LogWarning("No usable OCSP answer from " + url + ". " + e.getMessage());
                last = e;
            }
        }
        // last cannot be null here: urls is non-empty, and each pass either returns or stores its
        // exception. The message is therefore the last responder's failure, for example the
        // untrusted-signature text.
        throw new Exception("No OCSP responder gave an answer. " + last.getMessage());
    }

    private String checkResponse(OCSPResp resp, CertificateID id, byte[] nonce, X509Certificate issuer) throws Exception {
        // Non-success statuses such as tryLater carry no basic response, so they are rejected
        // before the cast.
        if (resp.getStatus() != OCSPResp.SUCCESSFUL)
            throw new Exception("The OCSP responder returned status " + resp.getStatus());
        BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
        if (!isTrustedResponder(basic, issuer))
            throw new Exception("The OCSP response is not signed by the issuer or by a responder held in the channel store");
        // Checked only when a nonce was sent; a response that carries a nonce for a request
        // without one is not examined.
        if (nonce != null) {
            Extension ext = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (ext == null || !Arrays.equals(nonce, DEROctetString.getInstance(ext.getParsedValue()).getOctets()))
                throw new Exception("The OCSP response nonce does not match the request");
        }

        // Only the first SingleResp whose ID equals the request decides the outcome, since every
        // branch below returns or throws; non-matching entries are skipped.
        for (SingleResp single : basic.getResponses()) {
            if (!single.getCertID().equals(id))
                continue;
            // An answer past its next update is refused even if it says good. With no next update
            // and no nonce, a thisUpdate two hours old is 7,200,000 ms behind, above the 900,000
            // ms limit, so that answer is refused too.
            if (single.getNextUpdate() != null && single.getNextUpdate().before(new Date()))
                throw new Exception("The OCSP response expired on " + single.getNextUpdate());
            // With neither a next update nor a nonce, only a recent answer tells the current status
            if (single.getNextUpdate() == null && nonce == null && single.getThisUpdate().getTime() < System.currentTimeMillis() - MAX_AGE_WITHOUT_NEXT_UPDATE_MS)
                throw new Exception("The OCSP response has no next update and was made on " + single.getThisUpdate());
            CertificateStatus status = single.getCertStatus();
            // null tells the caller the certificate is not revoked; any non-null return is a
            // revocation description.
            if (status == CertificateStatus.GOOD)
                return null;
            if (status instanceof RevokedStatus) {
                RevokedStatus revoked = (RevokedStatus) status;
                // -1 is passed when the response omits the reason code, a value outside the CRL
                // reason codes 0 to 10.
                return describeRevocation(revoked.hasRevocationReason() ? revoked.getRevocationReason() : -1, revoked.getRevocationTime());
            }
            // The remaining OCSP status, unknown, becomes an exception, so getRevocation moves on
            // to the next responder.
            throw new Exception("The OCSP responder does not know the certificate");
        }
        throw new Exception("The OCSP response holds no answer for the certificate");
    }

    private boolean isTrustedResponder(BasicOCSPResp basic, X509Certificate issuer) throws Exception {
        // The copy lets the issuer be put in front without altering what the store returned; the
        // issuer is tried first, then each store certificate in store order.
        ArrayList<X509Certificate> responders = new ArrayList<X509Certificate>(m_keyStore.getAllCertificates());
        responders.add(0, issuer);
        for (X509Certificate r : responders) {
            try {
                // A candidate is accepted as soon as its key verifies the response signature, and
                // the first match ends the search.
                if (basic.isSignatureValid(KPathBuilder.verifierFor(r)))
                    return true;
            } catch (Exception e) {
                // a key of another type cannot have signed it
            }
        }
        return false;
    }
}
