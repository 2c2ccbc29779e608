/*
 * Records a long counter in the lastserialnums MongoDB collection, tied to a local CA
 * configuration by localCaConfigId, with a string id mapped as the document key.
 */
package com.misario.pki.certman.model.ca.local;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

// stores the last serial number increment used for a local CA configuration
@Document(collection = "lastserialnums")
public class LastSerialNumbers {
    @Id
    private String id;

    private String localCaConfigId;

    /**
     * This is a primitive long, so it can never be null, and a new instance starts at 0.
     */
    private long lastSerialNumberIncrement;

    public String getId() {
        return id;
    }

    public String getLocalCaConfigId() {
        return localCaConfigId;
    }

    public long getLastSerialNumberIncrement() {
        return lastSerialNumberIncrement;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setLocalCaConfigId(final String localCaConfigId) {
        this.localCaConfigId = localCaConfigId;
    }

    public void setLastSerialNumberIncrement(final long lastSerialNumberIncrement) {
        this.lastSerialNumberIncrement = lastSerialNumberIncrement;
    }
}
