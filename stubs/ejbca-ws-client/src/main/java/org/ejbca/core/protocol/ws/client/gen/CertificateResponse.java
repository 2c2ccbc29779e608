// Stand-in for EJBCA's generated web-service type CertificateResponse: with response type
// "CERTIFICATE", the issued certificate as Base64 text of its DER.
package org.ejbca.core.protocol.ws.client.gen;

public class CertificateResponse {
    protected byte[] data;

    public byte[] getData() {
        return data;
    }
}
