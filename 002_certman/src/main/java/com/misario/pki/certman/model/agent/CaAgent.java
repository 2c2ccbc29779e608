/*
 * Stores a CA agent as a document in the caagents collection, keyed by its MongoDB id. An agent
 * starts unapproved and carries its fqdn, a last update time, a public key split into separate
 * modulus and exponent strings, and an encEncryptionKey string. The class only holds state;
 * nothing here sets lastUpdate or approved, so callers must.
 */
package com.misario.pki.certman.model.agent;

import java.util.Date;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = DbCollections.AGENTS)
public class CaAgent {

	/**
	 * Mapped to the document's _id; when it is null on insert, Spring Data generates an ObjectId
	 * and stores it here as a string.
	 */
	@Id
	private String id;
	private String fqdn;
	private Date lastUpdate;
	private boolean approved = false;
	private String agentPublicKeyModulus;
	private String agentPublicKeyExponent;
	private String encEncryptionKey;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFqdn() {
		return fqdn;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public Date getLastUpdate() { return lastUpdate; }

	public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public String getAgentPublicKeyModulus() {
		return agentPublicKeyModulus;
	}

	public void setAgentPublicKeyModulus(String agentPublicKeyModulus) {
		this.agentPublicKeyModulus = agentPublicKeyModulus;
	}

	public String getEncEncryptionKey() {
		return encEncryptionKey;
	}

	public void setEncEncryptionKey(String encEncryptionKey) {
		this.encEncryptionKey = encEncryptionKey;
	}

	public String getAgentPublicKeyExponent() {
		return agentPublicKeyExponent;
	}

	public void setAgentPublicKeyExponent(String agentPublicKeyExponent) {
		this.agentPublicKeyExponent = agentPublicKeyExponent;
	}
}
