/*
 * Stores a deleted LocalCaConfig in its own collection, adding dateCreated, which is stamped at
 * construction and has no setter.
 */
package com.misario.pki.certman.model.ca.local;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a deleted local CA configuration (the issuer is DeletedLocalCa)
@Document(collection = DbCollections.DELETED_LOCAL_CA)
public class DeletedLocalCaConfig extends LocalCaConfig {
    private Date dateCreated = new Date();

    public Date getDateCreated() {return dateCreated;}
}
