package com.misario.pki.certman.model.ca.local;

import java.math.BigInteger;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

// used to store recently issued serial numbers when configuring a local CA (to avoid duplicate serial numbers being created)
@Document(collection = "issuedserialnums")
public class IssuedSerialNumbers
{
    /**
     * When the id is null on insert, MongoDB generates one, so each issued serial becomes its own
     * record.
     */
    @Id
    private String id;

    /**
     * There is one record per serial number per local CA config. Lookups for duplicates go by this
     * config id rather than by the record id.
     */
    private String localCaConfigId;
    /**
     * BigInteger holds serial numbers wider than the 64 bits a long allows.
     */
    private BigInteger serialNumber;

    public String getId() {
        return id;
    }

    public String getLocalCaConfigId() {
        return localCaConfigId;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setLocalCaConfigId(final String localCaConfigId) {
        this.localCaConfigId = localCaConfigId;
    }

    public void setSerialNumber(final BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }
}
