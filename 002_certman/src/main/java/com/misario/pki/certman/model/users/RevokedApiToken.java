/*
 * Records one revoked API token in the MongoDB collection "revokedapitokens", holding the revoked
 * token's id, the revocation time and its tokenHash, with plain accessors and no logic.
 */
package com.misario.pki.certman.model.users;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "revokedapitokens")
public class RevokedApiToken {
    @Id
    private String id;
    /**
     * Refers to another token's id, separate from this record's own id; nothing here checks that
     * it agrees with tokenHash.
     */
    private String revokedTokenId;
    private Date revokeTime;
    private String tokenHash;

    public String getId() {
        return id;
    }

    public String getRevokedTokenId() {
        return revokedTokenId;
    }

    public Date getRevokeTime() {
        return revokeTime;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setRevokedTokenId(final String revokedTokenId) {
        this.revokedTokenId = revokedTokenId;
    }

    public void setRevokeTime(final Date revokeTime) {
        this.revokeTime = revokeTime;
    }

    public void setTokenHash(final String tokenHash) {
        this.tokenHash = tokenHash;
    }
}
