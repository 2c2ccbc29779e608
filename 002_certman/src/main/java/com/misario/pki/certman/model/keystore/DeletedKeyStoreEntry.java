/*
 * Keeps a deleted KeyStoreEntry in its own collection, adding dateCreated, which is stamped at
 * construction.
 */
package com.misario.pki.certman.model.keystore;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a deleted key store
@Document(collection = DbCollections.DELETED_KEYSTORES)
public class DeletedKeyStoreEntry extends KeyStoreEntry {
    private Date dateCreated = new Date();

    public Date getDateCreated() {return dateCreated;}
}
