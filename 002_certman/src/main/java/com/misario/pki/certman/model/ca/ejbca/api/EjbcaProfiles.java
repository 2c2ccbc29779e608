/*
 * An immutable pair of a profile's numeric id and its name, set once by the constructor and only
 * read afterwards.
 */
package com.misario.pki.certman.model.ca.ejbca.api;

/**
 * A profile name and id as EJBCA lists them.
 */
public class EjbcaProfiles {
    private final int id;
    private final String name;

    public EjbcaProfiles(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {return id;}
    public String getName() {return name;}
}
