/*
 * Holds the issuance settings that KCertAuthority.issueCert reads straight from its
 * package-private fields. The setters turn names into BouncyCastle values through two fixed lookup
 * tables built once in the static block. Unknown names are rejected with a message that lists the
 * valid ones. Unset settings mean no key usage, EKU, SANs, basic constraints, policies or custom
 * extensions, CDP and OCSP included, and a lifetime of 0 minutes. BasicConstraintsFor also serves
 * the CA certificates that KCertAuthority builds.
 */
package com.misario.ca;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * What a certificate issued from a CSR gets: lifetime, key usages and extended key usages (by the
 * names listed by GetAvailableKeyUsages and getAvailableEnhancedKeyUsages) and the extensions to
 * add.
 */
public class KCertProfile {
    /**
     * LinkedHashMap keeps insertion order, so the name lists and error messages show names in this
     * order.
     */
    private static final Map<String, Integer> KEY_USAGES = new LinkedHashMap<>();
    private static final Map<String, KeyPurposeId> ENHANCED_KEY_USAGES = new LinkedHashMap<>();

    static {
        // The values are BouncyCastle KeyUsage bit flags, which setKeyUsage combines with OR.
        KEY_USAGES.put("digitalSignature", KeyUsage.digitalSignature);
        KEY_USAGES.put("nonRepudiation", KeyUsage.nonRepudiation);
        KEY_USAGES.put("keyEncipherment", KeyUsage.keyEncipherment);
        KEY_USAGES.put("dataEncipherment", KeyUsage.dataEncipherment);
        KEY_USAGES.put("keyAgreement", KeyUsage.keyAgreement);
        KEY_USAGES.put("keyCertSign", KeyUsage.keyCertSign);
        KEY_USAGES.put("cRLSign", KeyUsage.cRLSign);
        KEY_USAGES.put("encipherOnly", KeyUsage.encipherOnly);
        KEY_USAGES.put("decipherOnly", KeyUsage.decipherOnly);

        ENHANCED_KEY_USAGES.put("serverAuth", KeyPurposeId.id_kp_serverAuth);
        ENHANCED_KEY_USAGES.put("clientAuth", KeyPurposeId.id_kp_clientAuth);
        ENHANCED_KEY_USAGES.put("codeSigning", KeyPurposeId.id_kp_codeSigning);
        ENHANCED_KEY_USAGES.put("emailProtection", KeyPurposeId.id_kp_emailProtection);
        ENHANCED_KEY_USAGES.put("ipsecEndSystem", KeyPurposeId.id_kp_ipsecEndSystem);
        ENHANCED_KEY_USAGES.put("ipsecTunnel", KeyPurposeId.id_kp_ipsecTunnel);
        ENHANCED_KEY_USAGES.put("ipsecUser", KeyPurposeId.id_kp_ipsecUser);
        ENHANCED_KEY_USAGES.put("timeStamping", KeyPurposeId.id_kp_timeStamping);
        ENHANCED_KEY_USAGES.put("OCSPSigning", KeyPurposeId.id_kp_OCSPSigning);
        ENHANCED_KEY_USAGES.put("smartcardlogon", KeyPurposeId.id_kp_smartcardlogon);
        ENHANCED_KEY_USAGES.put("anyExtendedKeyUsage", KeyPurposeId.anyExtendedKeyUsage);
    }

    /**
     * These package-private fields are read directly by KCertAuthority.issueCert.
     */
    long m_lifetimeInMinutes;
    /**
     * A bitmask of KeyUsage flags, where 0 leaves the extension out.
     */
    int m_keyUsage;
    boolean m_keyUsageCritical;
    /**
     * Empty rather than null by default, so issueCert can test its length.
     */
    KeyPurposeId[] m_enhancedKeyUsages = new KeyPurposeId[0];
    boolean m_ekuCritical;
    boolean m_includeSansFromCsr;
    boolean m_includeOcspNoCheck;
    boolean m_ignoreCdpAndAiaOcsp;
    BasicConstraints m_basicConstraints;
    /**
     * Null or empty means no certificate policies extension.
     */
    String[] m_certPolicies;
    /**
     * Cleared and refilled on every setCustomExtensions call.
     */
    final List<Extension> m_customExtensions = new ArrayList<>();

    public static List<String> GetAvailableKeyUsages() {
        // Returns a fresh list on each call, so callers cannot change the table.
        return new ArrayList<>(KEY_USAGES.keySet());
    }

    public static List<String> getAvailableEnhancedKeyUsages() {
        return new ArrayList<>(ENHANCED_KEY_USAGES.keySet());
    }

    /**
     * cA with the path length when it is 0 or more, no limit when it is -1.
     */
    static BasicConstraints BasicConstraintsFor(boolean isCa, int pathLength) {
        // Any negative path length gives no limit, and the path length is ignored for a non-CA.
        // For example, (true, 0) gives a CA that may issue only end-entity certificates.
        if (isCa && pathLength >= 0) {
            return new BasicConstraints(pathLength);
        }
        return new BasicConstraints(isCa);
    }

    public void setLifetimeInMinutes(long lifetimeInMinutes) {
        m_lifetimeInMinutes = lifetimeInMinutes;
    }

    public void setKeyUsage(String[] keyUsages) throws Exception {
        // Replaces any earlier mask, and null or empty leaves it at 0. When a name is unknown, the
        // names before it stay set.
        m_keyUsage = 0;
        for (String name : keyUsages == null ? new String[0] : keyUsages) {
            if (!KEY_USAGES.containsKey(name)) {
                throw new Exception("The key usage " + name + " is not known. Choose from " + KEY_USAGES.keySet());
            }
            // For example, digitalSignature plus keyEncipherment gives 128 | 32 = 160.
            m_keyUsage |= KEY_USAGES.get(name);
        }
    }

    public void setKeyUsageCritical(boolean critical) {
        m_keyUsageCritical = critical;
    }

    public void setEnhancedKeyUsages(String[] enhancedKeyUsages) throws Exception {
        // Builds a new list and assigns it only at the end, so an unknown name leaves the previous
        // EKUs in place. Duplicate names are kept.
        List<KeyPurposeId> ekus = new ArrayList<>();
        for (String name : enhancedKeyUsages == null ? new String[0] : enhancedKeyUsages) {
            if (!ENHANCED_KEY_USAGES.containsKey(name)) {
                throw new Exception("The enhanced key usage " + name + " is not known. Choose from " + ENHANCED_KEY_USAGES.keySet());
            }
            ekus.add(ENHANCED_KEY_USAGES.get(name));
        }
        m_enhancedKeyUsages = ekus.toArray(new KeyPurposeId[0]);
    }

    public void setEkuCritical(boolean critical) {
        m_ekuCritical = critical;
    }

    public void setIncludeSansFromCsr(boolean includeSansFromCsr) {
        m_includeSansFromCsr = includeSansFromCsr;
    }

    public void setIncludeOcspNoCheck(boolean includeOcspNoCheck) {
        m_includeOcspNoCheck = includeOcspNoCheck;
    }

    /**
     * Leaves out the CA's CRL distribution points and OCSP URLs (the caIssuers URLs stay).
     */
    public void setIgnoreCdpAndAiaOcsp(boolean ignoreCdpAndAiaOcsp) {
        m_ignoreCdpAndAiaOcsp = ignoreCdpAndAiaOcsp;
    }

    public void setBasicConstraints(boolean isCa, int pathLength) {
        m_basicConstraints = BasicConstraintsFor(isCa, pathLength);
    }

    /**
     * @param policies policy OIDs, e.g. "2.23.140.1.2.1".
     */
    public void setCertPolicies(String[] policies) {
        m_certPolicies = policies;
    }

    /**
     * @param customExtensions each "oid:critical:value", where critical is true or false and value
     *                         is the Base64 of the DER extension value, e.g.
     *                         "1.2.3.4:false:DAVoZWxsbw==".
     */
    public void setCustomExtensions(String[] customExtensions) throws Exception {
        m_customExtensions.clear();
        for (String ext : customExtensions) {
            // Splits on ':', so neither the OID nor the Base64 value may contain a colon. Only the
            // whole entry is trimmed.
            String[] parts = ext.trim().split(":");
            if (parts.length != 3) {
                throw new Exception("The custom extension " + ext + " is not of the form oid:critical:base64value");
            }
            // parseBoolean is true only for "true" in any letter case, so any other flag gives a
            // non-critical extension. A bad OID or Base64 value throws, and the entries before it
            // stay in the list.
            m_customExtensions.add(new Extension(new ASN1ObjectIdentifier(parts[0]), Boolean.parseBoolean(parts[1]), Base64.getDecoder().decode(parts[2])));
        }
    }
}
