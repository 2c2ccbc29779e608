package com.misario.pki.certman.model.ca.local;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a deleted local CA instance
@Document(collection="deletedcertissuers")
public class DeletedLocalCa extends LocalCa {

}
