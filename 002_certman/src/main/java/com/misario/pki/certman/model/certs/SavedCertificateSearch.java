/*
 * Holds one saved certificate-search filter that is stored as a MongoDB document, together with
 * the paging size that goes with it. Each date range and day-count criterion has a boolean flag
 * that says whether the filter should apply it. initialiseEmpty fills in a placeholder search that
 * stands for showing every certificate. The remaining methods are plain accessors, so the class
 * holds no logic beyond those defaults.
 */
package com.misario.pki.certman.model.certs;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the "certificatesearches" collection, not in one named after the class.
 */
@Document(collection = "certificatesearches")
public class SavedCertificateSearch {

    @Id
    private String id;

    /**
     * The unique index means MongoDB rejects a second saved search with the same name, across all
     * users, once the index exists.
     */
    @Indexed(unique = true)
    private String name;
    private String userName;
    /**
     * A Boolean wrapper, so this can be null as well as true or false, and callers must handle
     * null.
     */
    private Boolean isDefault;

    /**
     * When this flag is false, validFromFrom and validFromTo are still stored but are meant to be
     * ignored.
     */
    private boolean includeValidFrom;
    private Date validFromFrom;
    private Date validFromTo;

    private boolean includeValidTo;
    private Date validToFrom;
    private Date validToTo;

    /**
     * Pairs a flag with a day count, like the flag below, so the day value alone does not show
     * whether the criterion is active.
     */
    private boolean includeExpiringInNext;
    private int expiringInNextDays;

    private boolean includeIssuedInLastDays;
    private int issuedInLastDays;

    /**
     * Besides real values, this and the other text filters can hold display sentinels such as
     * "All" or "All Owners", which initialiseEmpty sets.
     */
    private String certStatus;
    private String subjectDn, issuerDn;
    private String ownerUsername;
    private String serialNum;

    private String extraInfo;
    private String teamName;

    /**
     * Page size for the results; initialiseEmpty sets it to 50.
     */
    private int certsPerPage;

    /**
     * Kept out of JSON so Jackson never runs this mutator during serialisation. It resets the
     * filter fields in place. It does not assign id, isDefault or includeExpiringInNext, so those
     * keep whatever values they already hold.
     */
    @JsonIgnore
    public void initialiseEmpty() {
        // The name doubles as the message shown when the user has no saved search, so this object
        // is a display placeholder and not a stored search.
        this.name = "No saved searches. Showing all certificates";
        this.includeValidFrom = false;
        this.includeValidTo = false;
        // All four bounds are set to the current time so the date inputs have a value, but the
        // include flags above are false, so the bounds have no effect.
        this.validFromFrom = new Date();
        this.validFromTo = new Date();
        this.validToFrom = new Date();
        this.validToTo = new Date();
        this.includeIssuedInLastDays = false;
        // Day counts start at 1 rather than 0, so turning a day filter on without editing it
        // covers a one-day window.
        this.issuedInLastDays = 1;
        this.expiringInNextDays = 1;
        this.certStatus = "All";
        this.ownerUsername = "All Owners";
        this.subjectDn = "";
        this.issuerDn = "All Issuers";
        this.extraInfo = "";
        this.teamName = "All Teams";
        this.certsPerPage = 50;
        this.serialNum = "";
        this.userName = "";
    }

    public Date getValidFromFrom() {
        return validFromFrom;
    }

    public void setValidFromFrom(Date validFromFrom) {
        this.validFromFrom = validFromFrom;
    }

    public Date getValidFromTo() {
        return validFromTo;
    }

    public void setValidFromTo(Date validFromTo) {
        this.validFromTo = validFromTo;
    }

    public Date getValidToFrom() {
        return validToFrom;
    }

    public void setValidToFrom(Date validToFrom) {
        this.validToFrom = validToFrom;
    }

    public Date getValidToTo() {
        return validToTo;
    }

    public void setValidToTo(Date validToTo) {
        this.validToTo = validToTo;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Under JavaBeans naming, the getDefault and setDefault pair exposes the isDefault field as a
     * property called "default".
     */
    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isIncludeValidFrom() {
        return includeValidFrom;
    }

    public void setIncludeValidFrom(boolean includeValidFrom) {
        this.includeValidFrom = includeValidFrom;
    }

    public boolean isIncludeValidTo() {
        return includeValidTo;
    }

    public void setIncludeValidTo(boolean includeValidTo) {
        this.includeValidTo = includeValidTo;
    }

    public boolean isIncludeExpiringInNext() {
        return includeExpiringInNext;
    }

    public void setIncludeExpiringInNext(boolean includeExpiringInNext) {
        this.includeExpiringInNext = includeExpiringInNext;
    }

    public int getExpiringInNextDays() {
        return expiringInNextDays;
    }

    public void setExpiringInNextDays(int expiringInNextDays) {
        this.expiringInNextDays = expiringInNextDays;
    }

    public boolean isIncludeIssuedInLastDays() {
        return includeIssuedInLastDays;
    }

    public void setIncludeIssuedInLastDays(boolean includeIssuedInLastDays) {
        this.includeIssuedInLastDays = includeIssuedInLastDays;
    }

    public int getIssuedInLastDays() {
        return issuedInLastDays;
    }

    public void setIssuedInLastDays(int issuedInLastDays) {
        this.issuedInLastDays = issuedInLastDays;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getCertsPerPage() {
        return certsPerPage;
    }

    public void setCertsPerPage(int certsPerPage) {
        this.certsPerPage = certsPerPage;
    }
}
