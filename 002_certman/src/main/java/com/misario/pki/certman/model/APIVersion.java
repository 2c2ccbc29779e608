/*
 * Holds the API version as compile-time constants and exposes them through read-only getters,
 * stored as a MongoDB document.
 */
package com.misario.pki.certman.model;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class APIVersion {

	public final static int MAJOR_VERSION = 1;
	public final static int MINOR_VERSION = 14;
	public final static int REVISION_NUM = 0;

	private int majorVersion = MAJOR_VERSION;
	private int minorVersion = MINOR_VERSION;
	private int revision = REVISION_NUM;

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getRevision() {
		return revision;
	}

	/**
	 * Joins the three parts with dots, so the current constants give "1.14.0".
	 */
	public String getVersion() {
		return majorVersion + "." + minorVersion + "." + revision;
	}
}
