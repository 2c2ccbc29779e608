// Stand-in for EJBCA's generated web-service type NameAndId: a profile's or CA's name and id.
package org.ejbca.core.protocol.ws.client.gen;

public class NameAndId {
    protected int id;
    protected String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
