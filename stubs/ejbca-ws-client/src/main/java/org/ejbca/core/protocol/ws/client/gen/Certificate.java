// Stand-in for EJBCA's generated web-service type Certificate: a certificate as Base64 text of its DER.
package org.ejbca.core.protocol.ws.client.gen;

public class Certificate {
    protected byte[] certificateData;

    public byte[] getCertificateData() {
        return certificateData;
    }
}
