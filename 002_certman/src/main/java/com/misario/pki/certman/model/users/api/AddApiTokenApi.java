/*
 * Plain holder for a request to add an API token: a user name, a token name and a validity in
 * seconds, each set and read with no checks.
 */
package com.misario.pki.certman.model.users.api;

public class AddApiTokenApi {
    String username;
    String tokenName;
    /**
     * A primitive long, so when never set it reads as 0, not null.
     */
    long validitySeconds;

    public String getUsername() {
        return username;
    }

    public String getTokenName() {
        return tokenName;
    }

    public long getValiditySeconds() {
        return validitySeconds;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setTokenName(final String tokenName) {
        this.tokenName = tokenName;
    }

    public void setValiditySeconds(final long validitySeconds) {
        this.validitySeconds = validitySeconds;
    }
}
