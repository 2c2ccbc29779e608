/*
 * An agent's answer signal. Neither field has an accessor, so both are read and written only
 * through the stored document.
 */
package com.misario.pki.certman.model.message;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An agent's signal that the templates request requestId has been answered.
 */
@Document(collection = DbCollections.TEMPLATES_NOTIFY_RESP)
public class MicrosoftTemplateNotifyRespMsg {
    @Id
    private String id;
    private String requestId;
}
