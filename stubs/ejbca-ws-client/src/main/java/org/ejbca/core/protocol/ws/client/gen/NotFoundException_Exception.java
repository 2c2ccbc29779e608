// Stand-in for EJBCA's generated web-service fault NotFoundException_Exception, thrown when a
// certificate to revoke is not known to the CA.
package org.ejbca.core.protocol.ws.client.gen;

public class NotFoundException_Exception extends Exception {
    public NotFoundException_Exception(String message) {
        super(message);
    }
}
