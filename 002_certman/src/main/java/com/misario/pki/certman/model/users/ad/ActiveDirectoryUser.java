/*
 * Holds one directory lookup result in final fields that are set once by the constructor and
 * afterwards only read through the getters.
 */
package com.misario.pki.certman.model.users.ad;

/**
 * A user found in the directory. Only the principal name (the certman username), the DN and
 * the mail address are kept.
 */
public class ActiveDirectoryUser {
    private final String principal;
    private final String dn;
    private final String email;

    public ActiveDirectoryUser(String cn, String displayName, String principal, String samAccountName, String dn, String email) {
        this.principal = principal;
        this.dn = dn;
        this.email = email;
    }

    public String getPrincipal() {return principal;}
    public String getDn() {return dn;}
    public String getEmail() {return email;}
}
