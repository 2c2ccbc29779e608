// Stand-in for EJBCA's generated JAX-WS service class EjbcaWSService. Nothing is fetched from the
// WSDL URL: every port is the one in-process CA of EjbcaWS.
package org.ejbca.core.protocol.ws.client.gen;

import java.net.URL;

import javax.xml.namespace.QName;

public class EjbcaWSService {

    public EjbcaWSService(URL wsdlLocation, QName serviceName) {
    }

    public EjbcaWS getEjbcaWSPort() {
        return new EjbcaWS();
    }
}
