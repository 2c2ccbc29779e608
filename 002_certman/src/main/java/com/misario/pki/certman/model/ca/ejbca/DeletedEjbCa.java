package com.misario.pki.certman.model.ca.ejbca;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a deleted EJBCA
@Document(collection="deletedcertissuers")
public class DeletedEjbCa extends EjbCa {
}
