/*
 * Unlike AvailableOwnersApi it keeps Object's identity equality, so a set can hold two entries
 * with the same id.
 */
package com.misario.pki.certman.model.users.api;

public class AvailableTeamsApi {
    private String id;
    private String name;

    public String getId() {return id;}
    public String getName() {return name;}
    public void setId(String id) {this.id = id;}
    public void setName(String name) {this.name = name;}
}
