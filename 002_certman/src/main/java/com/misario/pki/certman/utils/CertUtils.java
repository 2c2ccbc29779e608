/*
 * Gathers the certificate, CSR and key-store helpers as static methods that take PEM or Base64
 * strings and return strings, lists or booleans. Text input passes through Base64DataFromPem and
 * Convert.B64StringToBytes before BouncyCastle parses it, and PEM output is written by the shared
 * ToPem. Extension readers turn the JDK certificate into a BouncyCastle holder through Exts, and
 * the SANs of certificates and CSRs both go through SansAsList, so the two share one format.
 * Unchecked turns checked library exceptions into IllegalArgumentException, so most getters
 * declare no throws, while the CSR and key-store methods still throw Exception.
 */
package com.misario.pki.certman.utils;

import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.RevocationReasons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * Certificate, CSR and key store helpers. DNs are RFC 2253 strings (X500Principal.getName()) for
 * subject and issuer alike, serials are lower-case hex, SANs read "DNS:name", "IP:addr",
 * "EMAIL:addr", "URI:uri" or "UPN:name" (the prefixes ezsign takes when it builds a CSR).
 * Certificates are parsed with BouncyCastle, so ML-DSA keys and signatures work on any JDK.
 */
public class CertUtils {
	/**
	 * One provider instance is shared by parsing, signature checks, P12 loading and key
	 * encryption, and it is passed as an object instead of being looked up by name.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	/**
	 * Type id of the otherName SAN that SansAsList writes with the "UPN:" prefix.
	 */
	private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";
	/**
	 * Index i names bit i of the key usage extension as getKeyUsage returns it, so the order must
	 * follow the bit positions of RFC 5280.
	 */
	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	/**
	 * Like Supplier, but allowed to throw checked exceptions, so library calls can be passed to
	 * Unchecked as lambdas.
	 */
	private interface Call<T> { T get() throws Exception; }

	// Runs call, passing on unchecked exceptions and wrapping checked ones with their message
	private static <T> T Unchecked(Call<T> call) {
		try {
			return call.get();
		} catch (RuntimeException e) {
			// RuntimeException must be caught first, because the later Exception clause would
			// otherwise wrap it as well.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/* PEM and Base64 */

	/**
	 * Removes any BEGIN/END lines and all whitespace.
	 */
	public static String Base64DataFromPem(String pem) {
		// The first pattern drops any text between five-dash markers, such as "-----BEGIN
		// CERTIFICATE-----". Removing whitespace then joins the wrapped Base64 lines. Input
		// without markers only loses its whitespace.
		return pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
	}

	/**
	 * Accepts PEM with or without the BEGIN/END lines. Throws an unchecked exception on bad data.
	 */
	public static X509Certificate GetCertFromPem(String pem) {
		// The cast holds because an X.509 factory produces X509Certificate objects. Parse failures
		// reach the caller as IllegalArgumentException through Unchecked.
		return Unchecked(() -> (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(Convert.B64StringToBytes(Base64DataFromPem(pem)))));
	}

	/**
	 * Bare Base64 or PEM in, PEM out (so it may be applied more than once).
	 */
	public static String AddHeaderAndFooter(String certData) {
		// Decoding and then re-encoding strips the old markers and lets the PEM writer wrap the
		// lines again, so the output is the same whether the input was PEM or bare Base64.
		return ToPem(new PemObject("CERTIFICATE", Convert.B64StringToBytes(Base64DataFromPem(certData))));
	}

	public static String GetAsPem(X509Certificate cert) {
		return ToPem(cert);
	}

	public static String CrlDataAsPem(byte[] crlData) {
		return ToPem(new PemObject("X509 CRL", crlData));
	}

	/**
	 * A certs-only PKCS#7 as PEM. The certificates keep the order given.
	 */
	public static String GetP7FromCerts(String[] pemCerts) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Every entry is parsed before anything is encoded, so one bad PEM fails the whole call
		// with IllegalArgumentException.
		gen.addCertificates(new JcaCertStore(Arrays.stream(pemCerts).map(CertUtils::GetCertFromPem).toList()));
		// DL keeps the order, where DER would sort the certificate set
		return ToPem(new PemObject("PKCS7", gen.generate(new CMSAbsentContent()).getEncoded(ASN1Encoding.DL)));
	}

	/**
	 * null when there are no certificates.
	 */
	public static List<X509Certificate> GetCertsFromPemList(String[] pemCerts) {
		// Callers must test for null rather than an empty list. A non-empty result comes from
		// Stream.toList and is unmodifiable.
		if (pemCerts == null || pemCerts.length == 0)
			return null;
		return Arrays.stream(pemCerts).map(CertUtils::GetCertFromPem).toList();
	}

	public static CertManCertificate GetCertManCertFromPem(String pem) {
		return new CertManCertificate(pem);
	}

	private static String ToPem(Object... objects) {
		StringWriter sw = new StringWriter();
		// Closing the writer in try-with-resources flushes it, so sw is read only after the block,
		// when the PEM text is complete.
		try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
			for (Object o : objects) {
				writer.writeObject(o);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return sw.toString();
	}

	/* Names */

	public static String GetSubjectDn(X509Certificate cert) {
		// getName() gives RFC 2253 text, which lists the RDNs in reverse of their encoded order.
		// GetIssuerDn and DnFromCsr use the same form, so the strings compare directly.
		return cert.getSubjectX500Principal().getName();
	}

	public static String GetIssuerDn(X509Certificate cert) {
		return cert.getIssuerX500Principal().getName();
	}

	/**
	 * "CN = a, O=b" gives "CN=a,O=b": spaces around ',' and '=' go, spaces inside values stay.
	 */
	public static String RemoveSpacesFromDN(String dn) {
		return dn.trim().replaceAll("\\s*([,=])\\s*", "$1");
	}

	public static String GetCommonName(X509Certificate cert) {
		return KCertUtils.GetCommonName(cert);
	}

	/**
	 * The values of every attribute of that type, in the order of the DN.
	 */
	public static List<String> GetDnFields(X500Name dn, ASN1ObjectIdentifier type) {
		List<String> values = new ArrayList<>();
		// getRDNs(type) returns each RDN that holds this type. A multi-valued RDN can also hold
		// other types, which the inner check skips.
		for (RDN rdn : dn.getRDNs(type)) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				// Each value is cast to ASN1String, so an attribute of this type whose value is
				// not a string throws ClassCastException.
				if (atv.getType().equals(type))
					values.add(((ASN1String) atv.getValue()).getString());
			}
		}
		return values;
	}

	/* Certificate details */

	public static String GetSerialNumberAsHex(X509Certificate cert) {
		// BigInteger.toString(16) gives lower case with no leading zeros: serial 255 becomes "ff"
		// and 4096 becomes "1000".
		return cert.getSerialNumber().toString(16);
	}

	/**
	 * SHA-1 of the encoded certificate, lower-case hex.
	 */
	public static String GetThumbprint(X509Certificate cert) {
		// The digest covers the full DER encoding. Encoding and digest errors come out as
		// IllegalArgumentException.
		return Unchecked(() -> KConvert.BytesToHexStr(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
	}

	/**
	 * "RSA", "ECDSA" or "MLDSA" for those signatures, otherwise the algorithm name.
	 */
	public static String GetCertificateEncryptionAlgorithm(X509Certificate cert) {
		String name = SigAlgName(cert);
		// The checks run on the upper-cased name. "SHA256WITHECDSA" gives "ECDSA", while
		// "SHA256WITHRSA" and "RSASSA-PSS" both give "RSA". Any other name is returned
		// upper-cased, as SigAlgName produced it.
		if (name.contains("ML-DSA"))
			return "MLDSA";
		if (name.contains("ECDSA"))
			return "ECDSA";
		return name.contains("RSA") ? "RSA" : name;
	}

	/**
	 * "MD5", "SHA-1", "SHA-256" ... "SHA3-512"; null when the signature name holds no digest
	 * (ML-DSA, RSASSA-PSS).
	 */
	public static String GetCertificateDigestAlgorithm(X509Certificate cert) {
		String name = SigAlgName(cert);
		int with = name.indexOf("WITH");
		if (with < 0)
			return null;
		String digest = name.substring(0, with);
		// The digest is whatever comes before "WITH". "SHA256WITHRSA" gives "SHA256", which the
		// pattern turns into "SHA-256". "SHA3-256WITHECDSA" gives "SHA3-256", which fails the
		// pattern because of its hyphen and is returned unchanged. "MD5WITHRSA" gives "MD5".
		return digest.matches("SHA\\d+") ? "SHA-" + digest.substring(3) : digest;
	}

	// e.g. SHA256WITHRSA, SHA3-256WITHECDSA, ML-DSA-65
	private static String SigAlgName(X509Certificate cert) {
		// Maps the signature OID to BouncyCastle's name and upper-cases it, so the callers can
		// match fixed upper-case substrings.
		return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(cert.getSigAlgOID())).toUpperCase();
	}

	/**
	 * The public key algorithm, "RSA" or "EC".
	 */
	public static String GetCertAlg(X509Certificate cert) {
		return cert.getPublicKey().getAlgorithm();
	}

	public static String GetCertRsaKeySize(X509Certificate cert) {
		// Call this only when GetCertAlg gives "RSA", because the cast fails for other keys. The
		// size is the modulus bit length, returned as a string such as "2048".
		return String.valueOf(((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
	}

	/**
	 * SEC names such as "secp256r1" where there is one.
	 */
	public static String GetCertEcCurveName(X509Certificate cert) {
		// The curve OID is the parameters field of the key's algorithm identifier. A named curve
		// is expected: explicit parameters or a non-EC key are not an OID, and getInstance then
		// throws.
		ASN1ObjectIdentifier curve = ASN1ObjectIdentifier.getInstance(
				SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getAlgorithm().getParameters());
		String name = SECNamedCurves.getName(curve);
		// Falls back to BouncyCastle's combined table for curves without a SEC name, such as the
		// Brainpool curves.
		return name != null ? name : ECNamedCurveTable.getName(curve);
	}

	public static List<String> GetKeyUsageAsList(X509Certificate cert) {
		List<String> usages = new ArrayList<>();
		// getKeyUsage returns null when the extension is absent, which gives an empty list. The
		// loop stops at the shorter of the bit array and KEY_USAGES, so bits {true, false, true}
		// give digitalSignature and keyEncipherment.
		boolean[] bits = cert.getKeyUsage();
		for (int i = 0; bits != null && i < bits.length && i < KEY_USAGES.length; i++) {
			if (bits[i])
				usages.add(KEY_USAGES[i]);
		}
		return usages;
	}

	/**
	 * The OIDs of the extended key usages.
	 */
	public static List<String> GetEnhancedKeyUsageAsList(X509Certificate cert) {
		// getExtendedKeyUsage declares a checked parsing exception, hence the Unchecked wrapper.
		// It returns null when the extension is absent.
		List<String> ekus = Unchecked(cert::getExtendedKeyUsage);
		return ekus == null ? new ArrayList<>() : ekus;
	}

	public static List<String> GetSubjectAltNamesAsList(X509Certificate cert) {
		// SansAsList declares Exception because of IP address parsing, so the call is wrapped.
		return Unchecked(() -> SansAsList(Exts(cert)));
	}

	/**
	 * The policy OIDs; empty, never null.
	 */
	public static String[] GetPolicies(X509Certificate cert) {
		CertificatePolicies policies = CertificatePolicies.fromExtensions(Exts(cert));
		if (policies == null)
			return new String[0];
		// Each entry gives its policy identifier as a dotted OID string, in extension order.
		// Policy qualifiers are dropped.
		return Arrays.stream(policies.getPolicyInformation()).map(p -> p.getPolicyIdentifier().getId()).toArray(String[]::new);
	}

	/**
	 * The URIs of the authority information access extension (OCSP and CA issuers).
	 */
	public static List<String> GetAias(X509Certificate cert) {
		List<String> uris = new ArrayList<>();
		AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(Exts(cert));
		// A missing extension iterates an empty array, so the result is empty rather than null.
		// The access methods are not told apart, and only URI locations are kept by AddUris.
		for (AccessDescription ad : aia == null ? new AccessDescription[0] : aia.getAccessDescriptions()) {
			AddUris(uris, ad.getAccessLocation());
		}
		return uris;
	}

	/**
	 * The URIs of the CRL distribution points.
	 */
	public static List<String> GetCdps(X509Certificate cert) {
		List<String> uris = new ArrayList<>();
		CRLDistPoint cdp = CRLDistPoint.fromExtensions(Exts(cert));
		for (DistributionPoint dp : cdp == null ? new DistributionPoint[0] : cdp.getDistributionPoints()) {
			DistributionPointName name = dp.getDistributionPoint();
			// Only full names are read. A distribution point given relative to the issuer, or with
			// no name at all, adds nothing.
			if (name != null && name.getType() == DistributionPointName.FULL_NAME)
				AddUris(uris, GeneralNames.getInstance(name.getName()).getNames());
		}
		return uris;
	}

	private static void AddUris(List<String> uris, GeneralName... names) {
		for (GeneralName name : names) {
			// Only URI-tagged names are kept; directory names and other kinds are skipped.
			if (name.getTagNo() == GeneralName.uniformResourceIdentifier)
				uris.add(name.getName().toString());
		}
	}

	private static Extensions Exts(X509Certificate cert) {
		// The BouncyCastle holder gives the parsed extensions; getExtensions returns null for a
		// certificate that has none.
		return Unchecked(() -> new JcaX509CertificateHolder(cert).getExtensions());
	}

	private static List<String> SansAsList(Extensions exts) throws Exception {
		List<String> sans = new ArrayList<>();
		GeneralNames names = GeneralNames.fromExtensions(exts, Extension.subjectAlternativeName);
		for (GeneralName name : names == null ? new GeneralName[0] : names.getNames()) {
			switch (name.getTagNo()) {
				case GeneralName.dNSName -> sans.add("DNS:" + name.getName());
				case GeneralName.rfc822Name -> sans.add("EMAIL:" + name.getName());
				case GeneralName.uniformResourceIdentifier -> sans.add("URI:" + name.getName());
				case GeneralName.iPAddress -> sans.add("IP:" + InetAddress.getByAddress(ASN1OctetString.getInstance(name.getName()).getOctets()).getHostAddress());
				default -> {
					// Only an otherName whose type is UPN_OID becomes "UPN:". Any other tag or
					// otherName falls back to BouncyCastle's toString of the name, which has no
					// prefix in the forms above.
					OtherName other = name.getTagNo() == GeneralName.otherName ? OtherName.getInstance(name.getName()) : null;
					if (other != null && other.getTypeID().getId().equals(UPN_OID))
						sans.add("UPN:" + ((ASN1String) other.getValue()).getString());
					else
						sans.add(name.toString());
				}
			}
		}
		return sans;
	}

	/* CA and issuer checks */

	/**
	 * Basic constraints mark it as a CA.
	 */
	public static boolean IsCertificateCA(X509Certificate cert) {
		// getBasicConstraints returns -1 unless the extension marks a CA, and otherwise returns
		// the path length limit. Any non-negative value, including 0, therefore means CA.
		return cert.getBasicConstraints() != -1;
	}

	/**
	 * Self-signed: it names itself as issuer and its own key verifies it.
	 */
	public static boolean IsCertificateRoot(X509Certificate cert) {
		return CertIsIssuer(cert, cert);
	}

	/**
	 * The issuer DN of cert is the subject of issuer, and the key of issuer verifies cert. false
	 * on any error.
	 */
	public static boolean CertIsIssuer(X509Certificate cert, X509Certificate issuer) {
		try {
			X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);
			X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
			// The names are compared as BouncyCastle X500Name values first, and && skips the
			// signature check when they differ.
			return certHolder.getIssuer().equals(issuerHolder.getSubject())
					&& certHolder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuerHolder));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same encoded certificate.
	 */
	public static boolean CertsMatch(X509Certificate cert1, X509Certificate cert2) {
		return cert1.equals(cert2);
	}

	/* CSRs */

	// PEM or bare Base64
	private static PKCS10CertificationRequest ParseCsr(String csr) throws IOException {
		return new PKCS10CertificationRequest(Convert.B64StringToBytes(Base64DataFromPem(csr)));
	}

	/**
	 * The subject of the CSR in the format of GetSubjectDn, or null when the CSR is missing or
	 * unreadable.
	 */
	public static String DnFromCsr(String csr) {
		try {
			// Going through the encoded bytes applies the JDK's RFC 2253 formatting instead of
			// BouncyCastle's own X500Name toString.
			return new X500Principal(ParseCsr(csr).getSubject().getEncoded()).getName();
		} catch (Exception e) {
			return null;
		}
	}

	public static X500Name GetX500DnFromCsr(String csr) throws Exception {
		// Unlike DnFromCsr, this lets parse errors reach the caller.
		return ParseCsr(csr).getSubject();
	}

	/**
	 * The SANs requested in the CSR; empty, never null.
	 */
	public static List<String> GetSansFromCsr(String csr) throws Exception {
		// Uses the same SansAsList as certificates, so the strings compare directly with those of
		// GetSubjectAltNamesAsList.
		return SansAsList(ParseCsr(csr).getRequestedExtensions());
	}

	/**
	 * Throws when the certificate is not for the key of the CSR.
	 */
	public static void CheckCsrMatchesCert(String csr, X509Certificate cert) throws Exception {
		// Compares the whole SubjectPublicKeyInfo, algorithm parameters included. The certificate
		// side is rebuilt from the key's encoding, so both sides are BouncyCastle structures.
		if (!ParseCsr(csr).getSubjectPublicKeyInfo().equals(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded())))
			throw new Exception("The certificate does not match the CSR: the public keys differ");
	}

	/* Revocation */

	public static int RevocationReasonIdFromString(String reason) {
		return RevocationReasons.ReasonAsInt(reason);
	}

	/* Key stores */

	/**
	 * The keys of the P12 with their chains, now protected by newPassword. Base64 in and out.
	 */
	public static String TranslateP12Password(String p12B64, String oldPassword, String newPassword) throws Exception {
		// The target store is looked up without naming a provider, while the source is read by
		// BouncyCastle in LoadP12.
		return CopyP12(p12B64, oldPassword, KeyStore.getInstance("PKCS12"), newPassword);
	}

	/**
	 * The keys of the P12 with their chains as a JKS under the same password. Base64 in and out.
	 */
	public static String ConvertP12toJKS(String p12B64, String password) throws Exception {
		return CopyP12(p12B64, password, KeyStore.getInstance("JKS"), password);
	}

	/**
	 * For each key in the P12, its certificate chain (end entity first) followed by the key: in
	 * clear when clearPrivateKey, otherwise as a PKCS#8 encrypted under password.
	 */
	public static String ConvertP12toPEM(String p12B64, String password, boolean clearPrivateKey) throws Exception {
		KeyStore p12 = LoadP12(p12B64, password);
		List<Object> pemObjects = new ArrayList<>();
		// Aliases without a key are skipped, so a P12 that holds only certificates gives an empty
		// string.
		for (String alias : Collections.list(p12.aliases())) {
			if (!p12.isKeyEntry(alias))
				continue;
			// The chain is written before its key, one PEM block per certificate, in the order the
			// store returns it.
			pemObjects.addAll(Arrays.asList(p12.getCertificateChain(alias)));
			PrivateKey key = (PrivateKey) p12.getKey(alias, password.toCharArray());
			// A null encryptor makes the generator write the key unencrypted. Otherwise the key is
			// encrypted with AES-256-CBC under the same password that opened the P12.
			pemObjects.add(new JcaPKCS8Generator(key, clearPrivateKey ? null
					: new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC).setPassword(password.toCharArray()).build()));
		}
		return ToPem(pemObjects.toArray());
	}

	private static KeyStore LoadP12(String p12B64, String password) throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12", BC);
		// A wrong password or corrupt data throws from load, before any entry is read.
		p12.load(new ByteArrayInputStream(Convert.B64StringToBytes(p12B64)), password.toCharArray());
		return p12;
	}

	// Copies each key of the P12 with its chain into target, then returns target as Base64.
	// The chain certificates that BouncyCastle also lists as entries of their own are not copied twice.
	private static String CopyP12(String p12B64, String password, KeyStore target, String targetPassword) throws Exception {
		KeyStore p12 = LoadP12(p12B64, password);
		// load(null, null) sets up an empty store; setKeyEntry on a store that was never loaded
		// throws.
		target.load(null, null);
		for (String alias : Collections.list(p12.aliases())) {
			// Each key keeps its alias and chain and is protected by targetPassword, the same
			// password that later protects the store as a whole.
			if (p12.isKeyEntry(alias))
				target.setKeyEntry(alias, p12.getKey(alias, password.toCharArray()), targetPassword.toCharArray(), p12.getCertificateChain(alias));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		target.store(out, targetPassword.toCharArray());
		return Convert.ToBase64String(out.toByteArray());
	}
}
