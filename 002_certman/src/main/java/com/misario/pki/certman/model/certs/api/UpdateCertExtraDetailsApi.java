/*
 * Carries a certificate id and the extra details text to store for it.
 */
package com.misario.pki.certman.model.certs.api;

public class UpdateCertExtraDetailsApi {
    private String id;
    private String extraDetails;

    public String getId() {return id;}
    public String getExtraDetails() {return extraDetails;}
}
