/*
 * Sign-in request body holding the username and password exactly as they were sent.
 */
package com.misario.pki.certman.model.users.api;

public class UserAuthRequestApi {
    private String username;
    private String password;

    public String getUsername() {return username;}
    public String getPassword() {return password;}
}
