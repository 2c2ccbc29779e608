/*
 * Data holder for one user who can be picked as an owner, with value equality over both fields.
 */
package com.misario.pki.certman.model.users.api;

import java.util.Objects;

/**
 * Equal when id and username are, so a set holds each user once.
 */
public class AvailableOwnersApi {
    private String id;
    private String username;

    public String getId() {return id;}
    public String getUsername() {return username;}
    public void setId(String id) {this.id = id;}
    public void setUsername(String username) {this.username = username;}

    @Override
    public boolean equals(Object o) {
        // The pattern test is false for null and for other classes, and Objects.equals lets two
        // null fields match.
        return o instanceof AvailableOwnersApi a && Objects.equals(id, a.id) && Objects.equals(username, a.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, username);
    }
}
