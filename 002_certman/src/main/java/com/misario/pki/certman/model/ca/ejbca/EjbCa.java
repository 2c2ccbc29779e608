/*
 * Holds the settings of a CertAuthority record kept in the certissuers MongoDB collection that are
 * needed to reach and use an EJBCA service: an authentication user and keystore, a trusted
 * keystore, a web service URL, an issuing CA name and two profile names. Each keystore is kept as
 * Base64 text with a credential id and a filename. getConfigHash condenses the settings that
 * affect behaviour into one digest string, and Jackson serialization skips it. The accessors only
 * read and write the fields, with no checks.
 */
package com.misario.pki.certman.model.ca.ejbca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.ezsign.utils.KConvert;
import com.misario.pki.certman.model.ca.CertAuthority;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.data.mongodb.core.mapping.Document;

// represents an EJBCA instance
@Document(collection="certissuers")
public class EjbCa extends CertAuthority {

    private String authUsername;
    private String authKeyStoreFilename;
    /**
     * Keystore contents are held as Base64 text. The filename fields are left out of
     * getConfigHash, so a keystore whose filename alone changes keeps the same hash.
     */
    private String authKeyStoreB64;
    private String authKeyStoreCredentialId;

    private String trustedKeyStoreFilename;
    private String trustedKeyStoreB64;
    private String trustedKeyStoreCredentialId;

    private String webServiceUrl;
    private String issuingCaName;
    private String endEntityProfile;
    private String certificateProfile;


    // creates a SHA1 hash of all key configuration elements (i.e. excluding any filenames and name)
    @JsonIgnore
    public String getConfigHash() throws NoSuchAlgorithmException {
        // The fields are joined back to back, with no separator, in the fixed order below.
        // Reordering these appends changes every hash computed from then on.
        StringBuilder allDetails = new StringBuilder();

        // A null field adds the four characters null to the text, so an unset field still changes
        // the input.
        allDetails.append(authUsername);
        allDetails.append(authKeyStoreB64);
        allDetails.append(authKeyStoreCredentialId);
        allDetails.append(trustedKeyStoreB64);
        allDetails.append(trustedKeyStoreCredentialId);
        allDetails.append(webServiceUrl);
        allDetails.append(issuingCaName);
        allDetails.append(endEntityProfile);
        allDetails.append(certificateProfile);

        // SHA-1 gives a 20-byte digest over the UTF-8 bytes of the joined text. If no provider
        // offers SHA-1, getInstance throws NoSuchAlgorithmException, which is passed on to the
        // caller.
        MessageDigest hash = MessageDigest.getInstance("SHA-1");
        byte[] value = hash.digest(allDetails.toString().getBytes(StandardCharsets.UTF_8));

        // The raw digest bytes are returned as a string through KConvert.BytesToHexStr rather than
        // as a byte array.
        return KConvert.BytesToHexStr(value);
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public String getAuthKeyStoreCredentialId() {
        return authKeyStoreCredentialId;
    }

    public void setAuthKeyStoreCredentialId(String authKeyStoreCredentialId) {
        this.authKeyStoreCredentialId = authKeyStoreCredentialId;
    }

    public String getAuthKeyStoreB64() {
        return authKeyStoreB64;
    }

    public void setAuthKeyStoreB64(String authKeyStoreB64) {
        this.authKeyStoreB64 = authKeyStoreB64;
    }

    public String getTrustedKeyStoreB64() {
        return trustedKeyStoreB64;
    }

    public void setTrustedKeyStoreB64(String trustedKeyStoreB64) {
        this.trustedKeyStoreB64 = trustedKeyStoreB64;
    }

    public String getTrustedKeyStoreCredentialId() {
        return trustedKeyStoreCredentialId;
    }

    public void setTrustedKeyStoreCredentialId(String trustedKeyStoreCredentialId) {
        this.trustedKeyStoreCredentialId = trustedKeyStoreCredentialId;
    }

    public String getWebServiceUrl() {
        return webServiceUrl;
    }

    public void setWebServiceUrl(String webServiceUrl) {
        this.webServiceUrl = webServiceUrl;
    }

    public String getIssuingCaName() {
        return issuingCaName;
    }

    public void setIssuingCaName(String issuingCaName) {
        this.issuingCaName = issuingCaName;
    }

    public String getEndEntityProfile() {
        return endEntityProfile;
    }

    public void setEndEntityProfile(String endEntityProfile) {
        this.endEntityProfile = endEntityProfile;
    }

    public String getCertificateProfile() {
        return certificateProfile;
    }

    public void setCertificateProfile(String certificateProfile) {
        this.certificateProfile = certificateProfile;
    }

    public String getAuthKeyStoreFilename() {
        return authKeyStoreFilename;
    }

    public void setAuthKeyStoreFilename(String authKeyStoreFilename) {
        this.authKeyStoreFilename = authKeyStoreFilename;
    }

    public String getTrustedKeyStoreFilename() {
        return trustedKeyStoreFilename;
    }

    public void setTrustedKeyStoreFilename(String trustedKeyStoreFilename) {
        this.trustedKeyStoreFilename = trustedKeyStoreFilename;
    }
}
