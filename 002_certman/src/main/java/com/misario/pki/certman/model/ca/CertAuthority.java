package com.misario.pki.certman.model.ca;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Object that holds information about a Certificate Authority
 */
@Document(collection = DbCollections.CAS)
public class CertAuthority extends DeletedCertIssuer {

	@Id
	private String id;
	private String caName;
    private int caType;
    /**
     * Derived from caType by setCaType, but stored as its own field.
     */
    private String caTypeName;    // holds the name of the ca type for id
	/**
	 * The arrays are stored and returned by reference, so changing the caller's array changes this
	 * object.
	 */
	private String []caCerts;     // holds the (base64 encoded) CAs cert and its chain
	private String caSubjectDn;
	private String dnRestrictionId;   // a link to an associated dn restriction set
	/**
	 * Boxed Boolean, so an unset value is null, which is distinct from false.
	 */
	private Boolean allowDnRequests;
	private String []permittedCsrGeneratorIds;  // holds the ids of the permitted CSR generators


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCaName() {
		return caName;
	}

	public void setCaName(String caName) {
		this.caName = caName;
	}

	public int getCaType() {
		return caType;
	}

	/**
	 * Setting the type also refreshes caTypeName to keep the two in step. A later setCaTypeName
	 * call can still override the name on its own.
	 */
	public void setCaType(int caType) {
		this.caType = caType;
		this.caTypeName = CaTypes.getNameFromId(caType);
	}

	public String[] getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(String[] caCerts) {
		this.caCerts = caCerts;
	}

	public String getCaTypeName() {
		return caTypeName;
	}

	public void setCaTypeName(String caTypeName) {
		this.caTypeName = caTypeName;
	}

	public String getCaSubjectDn() {
		return caSubjectDn;
	}

	public void setCaSubjectDn(String caSubjectDn) {
		this.caSubjectDn = caSubjectDn;
	}

	public String getDnRestrictionId() {
		return dnRestrictionId;
	}

	public void setDnRestrictionId(String dnRestrictionId) {
		this.dnRestrictionId = dnRestrictionId;
	}

	public Boolean getAllowDnRequests() {
		return allowDnRequests;
	}

	public void setAllowDnRequests(Boolean allowDnRequests) {
		this.allowDnRequests = allowDnRequests;
	}

	public String[] getPermittedCsrGeneratorIds() {
		return permittedCsrGeneratorIds;
	}

	public void setPermittedCsrGeneratorIds(String[] permittedCsrGeneratorIds) {
		this.permittedCsrGeneratorIds = permittedCsrGeneratorIds;
	}
}
