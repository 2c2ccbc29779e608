/*
 * Stores the settings used to shape certificates issued by a local CA in the localcaprofiles
 * MongoDB collection: lifetime, enhanced and plain key usages with their criticality, policies,
 * basic constraints, copying SANs from the CSR, OCSP no-check, CDP and AIA handling, and custom
 * extensions. getKCertProfile copies these settings into a new KCertProfile. It always sets the
 * plain flags and arrays, but sets basic constraints, policies and custom extensions only when
 * they are enabled or non-empty. The field initializers supply the defaults for new instances.
 */
package com.misario.pki.certman.model.ca.local;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.ca.KCertProfile;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

// represents a local CA profile to use when issuing certificate from a local CA
@Document(collection = "localcaprofiles")
public class LocalCaCertProfile {

    @Id
    private String id;

    private String name;
    private String details;
    /**
     * The default lifetime is 24 * 60 * 90 = 129600 minutes, which is 90 days.
     */
    private long lifetimeInMinutes = 24 * 60 * 90;
    private boolean includeSansFromCsr = true;
    private String[] enhancedKeyUsages;
    private boolean enhancedKeyUsagesCritical = false;
    private String[] keyUsages;
    /**
     * By default, key usages are marked critical and enhanced key usages are not.
     */
    private boolean keyUsagesCritical = true;
    private String[] policies;
    private boolean includeOcspNoCheck = false;
    /**
     * The two fields below take effect only when includeBasicConstraints is true. Otherwise
     * getKCertProfile ignores them.
     */
    private boolean includeBasicConstraints = false;
    private boolean basicContraintsIsCa = false;
    private int basicContraintsPathLength = 0;
    private boolean ignoreCdpAndOcspAia = false;
    private String[] customExtensions;

    /**
     * Jackson skips this getter, so serializing a profile neither builds a KCertProfile nor runs
     * into the Exception it declares.
     */
    @JsonIgnore
    public KCertProfile getKCertProfile() throws Exception {
        // The settings below are copied across whatever they hold, so null key usage or enhanced
        // key usage arrays are passed to KCertProfile as they stand.
        KCertProfile kcp = new KCertProfile();
        kcp.setLifetimeInMinutes(lifetimeInMinutes);
        kcp.setEnhancedKeyUsages(enhancedKeyUsages);
        kcp.setEkuCritical(enhancedKeyUsagesCritical);
        kcp.setKeyUsage(keyUsages);
        kcp.setKeyUsageCritical(keyUsagesCritical);
        kcp.setIncludeSansFromCsr(includeSansFromCsr);

        kcp.setIncludeOcspNoCheck(includeOcspNoCheck);

        kcp.setIgnoreCdpAndAiaOcsp(ignoreCdpAndOcspAia);

        // For example, includeBasicConstraints true with isCa true and a path length of 0 passes
        // (true, 0). With includeBasicConstraints false, nothing is set, whatever the other two
        // fields hold.
        if (includeBasicConstraints) {
            kcp.setBasicConstraints(basicContraintsIsCa, basicContraintsPathLength);
        }

        // A null array and an empty array both leave policies unset, because setCertPolicies is
        // called only when the array has at least one entry.
        if (policies != null && policies.length > 0) {
            kcp.setCertPolicies(policies);
        }

        // Custom extensions follow the same rule. The check reads the array through the getter and
        // the field is passed on, and both are the same array here.
        if (getCustomExtensions() != null && getCustomExtensions().length > 0) {
            kcp.setCustomExtensions(customExtensions);
        }

        // The returned KCertProfile is a new object on every call, so changes made to it do not
        // affect this stored profile.
        return kcp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLifetimeInMinutes() {
        return lifetimeInMinutes;
    }

    public void setLifetimeInMinutes(long lifetimeInMinutes) {
        this.lifetimeInMinutes = lifetimeInMinutes;
    }

    public boolean isIncludeSansFromCsr() {
        return includeSansFromCsr;
    }

    public void setIncludeSansFromCsr(boolean includeSansFromCsr) {
        this.includeSansFromCsr = includeSansFromCsr;
    }

    public String[] getEnhancedKeyUsages() {
        return enhancedKeyUsages;
    }

    public void setEnhancedKeyUsages(String[] enhancedKeyUsages) {
        this.enhancedKeyUsages = enhancedKeyUsages;
    }

    public String[] getKeyUsages() {
        return keyUsages;
    }

    public void setKeyUsages(String[] keyUsages) {
        this.keyUsages = keyUsages;
    }

    public boolean isIncludeOcspNoCheck() {
        return includeOcspNoCheck;
    }

    public void setIncludeOcspNoCheck(boolean includeOcspNoCheck) {
        this.includeOcspNoCheck = includeOcspNoCheck;
    }

    public boolean isIncludeBasicConstraints() {
        return includeBasicConstraints;
    }

    public void setIncludeBasicConstraints(boolean includeBasicConstraints) {
        this.includeBasicConstraints = includeBasicConstraints;
    }

    public boolean isBasicContraintsIsCa() {
        return basicContraintsIsCa;
    }

    public void setBasicContraintsIsCa(boolean basicContraintsIsCa) {
        this.basicContraintsIsCa = basicContraintsIsCa;
    }

    public int getBasicContraintsPathLength() {
        return basicContraintsPathLength;
    }

    public void setBasicContraintsPathLength(int basicContraintsPathLength) {
        this.basicContraintsPathLength = basicContraintsPathLength;
    }

    public String[] getPolicies() {
        return policies;
    }

    public void setPolicies(String[] policies) {
        this.policies = policies;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean getIgnoreCdpAndOcspAia() {
        return this.ignoreCdpAndOcspAia;
    }

    public void setIgnoreCdpAndOcspAia(boolean ignoreCdpAndOcspAia) {
        this.ignoreCdpAndOcspAia = ignoreCdpAndOcspAia;
    }

    public String[] getCustomExtensions() {
        return customExtensions;
    }

    public void setCustomExtensions(String[] customExtensions) {
        this.customExtensions = customExtensions;
    }

    public boolean isEnhancedKeyUsagesCritical() {
        return enhancedKeyUsagesCritical;
    }

    public void setEnhancedKeyUsagesCritical(boolean enhancedKeyUsagesCritical) {
        this.enhancedKeyUsagesCritical = enhancedKeyUsagesCritical;
    }

    public boolean isKeyUsagesCritical() {
        return keyUsagesCritical;
    }

    public void setKeyUsagesCritical(boolean keyUsagesCritical) {
        this.keyUsagesCritical = keyUsagesCritical;
    }
}
