/*
 * A MongoDB document in the deleted-issuers collection whose only state is dateCreated, stamped
 * when the object is constructed and never changed afterwards.
 */
package com.misario.pki.certman.model.ca;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Base of every issuer. Its own collection holds the deleted issuers, each stored as its
 * Deleted* class, whose id comes from CertAuthority.
 */
@Document(collection = DbCollections.DELETED_CAS)
public class DeletedCertIssuer {
    /**
     * Has no setter, so copying an issuer into its Deleted* class keeps the time of deletion, from
     * which the purge counts.
     */
    private Date dateCreated = new Date();

    public Date getDateCreated() {return dateCreated;}
}
