/*
 * Stores the same fields as MicrosoftCA, but in the deletedcertissuers collection.
 */
package com.misario.pki.certman.model.ca.microsoftca;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "deletedcertissuers")
@SuppressWarnings("unused")
public class DeletedMicrosoftCA extends MicrosoftCA {
}
