/*
 * Request body pairing a username with a team name, both read-only.
 */
package com.misario.pki.certman.model.users.api;

public class UserTeamApi {
    private String username;
    private String teamname;

    public String getUsername() {return username;}
    public String getTeamname() {return teamname;}
}
