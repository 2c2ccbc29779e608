package com.misario.pki.certman.model.ca.digicert;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a deleted DigiCertCA
@Document(collection="certissuers")
public class DeletedDigiCertCA extends DigiCertCA {
}
