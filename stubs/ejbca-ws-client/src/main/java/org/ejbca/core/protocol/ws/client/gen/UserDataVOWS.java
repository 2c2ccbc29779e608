// Stand-in for EJBCA's generated web-service type UserDataVOWS: the end entity a certificate is
// requested for, with the CA and the profiles to issue under.
package org.ejbca.core.protocol.ws.client.gen;

public class UserDataVOWS {
    protected String username;
    protected String caName;
    protected String endEntityProfileName;
    protected String certificateProfileName;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    public void setEndEntityProfileName(String endEntityProfileName) {
        this.endEntityProfileName = endEntityProfileName;
    }

    public void setCertificateProfileName(String certificateProfileName) {
        this.certificateProfileName = certificateProfileName;
    }
}
