/*
 * Holds one EJBCA SOAP client: the generated service object, the port used for calls, and the
 * end-entity user data sent with certificate requests, which stays null for lookup-only
 * connections.
 */
package com.misario.pki.certman.service.ca.ejbca;

import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWSService;
import org.ejbca.core.protocol.ws.client.gen.UserDataVOWS;

public class EjbcaConnection {
    /**
     * Both client references become null after the certificate service's disconnect, and
     * getEjbcaWs then returns null.
     */
    private EjbcaWSService ejbcaWsService = null;
    private EjbcaWS ejbcaWs = null;
    private UserDataVOWS userDataVows;

    public EjbcaConnection(EjbcaWSService ejbcaWsService, EjbcaWS ejbcaWS, UserDataVOWS userDataVows) {
        this.ejbcaWs = ejbcaWS;
        this.ejbcaWsService = ejbcaWsService;
        this.userDataVows = userDataVows;
    }

    public EjbcaWSService getEjbcaWsService() {
        return ejbcaWsService;
    }

    public void setEjbcaWsService(EjbcaWSService ejbcaWsService) {
        this.ejbcaWsService = ejbcaWsService;
    }

    public EjbcaWS getEjbcaWs() {
        return ejbcaWs;
    }

    public void setEjbcaWs(EjbcaWS ejbcaWs) {
        this.ejbcaWs = ejbcaWs;
    }

    public UserDataVOWS getUserDataVows() {
        return userDataVows;
    }

    public void setUserDataVows(UserDataVOWS userDataVows) {
        this.userDataVows = userDataVows;
    }
}
