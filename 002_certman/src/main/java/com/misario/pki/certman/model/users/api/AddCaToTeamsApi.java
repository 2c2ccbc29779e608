/*
 * Request body naming one CA by id and the ids of the teams it is added to.
 */
package com.misario.pki.certman.model.users.api;

public class AddCaToTeamsApi {
    private String caId;
    private String[] teamIds;

    public String getCaId() {return caId;}
    public String[] getTeamIds() {return teamIds;}
}
