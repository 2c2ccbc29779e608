/*
 * An empty signal document whose only field is the id that the store assigns.
 */
package com.misario.pki.certman.model.message;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Saved empty beside a certificate request, to signal the agents; removed with the request.
 */
@Document(collection = DbCollections.CERTS_NOTIFY_REQ)
public class CertificateNotifyReqMsg {
    @Id
    private String id;

    public String getId() {return id;}
}
