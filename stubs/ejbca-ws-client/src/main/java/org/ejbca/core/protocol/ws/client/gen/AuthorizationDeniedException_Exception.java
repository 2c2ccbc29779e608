// Stand-in for EJBCA's generated web-service fault AuthorizationDeniedException_Exception
// (the caller is not authorised). The in-process CA behind EjbcaWS never denies.
package org.ejbca.core.protocol.ws.client.gen;

public class AuthorizationDeniedException_Exception extends Exception {
}
