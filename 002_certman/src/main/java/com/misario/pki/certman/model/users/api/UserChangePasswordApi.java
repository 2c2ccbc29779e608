/*
 * Request body for a password change: the user, the current password to check and the replacement,
 * exposed through getters only.
 */
package com.misario.pki.certman.model.users.api;

public class UserChangePasswordApi {
    private String username;
    private String oldPassword;
    private String newPassword;

    public String getUsername() {return username;}
    public String getOldPassword() {return oldPassword;}
    public String getNewPassword() {return newPassword;}
}
