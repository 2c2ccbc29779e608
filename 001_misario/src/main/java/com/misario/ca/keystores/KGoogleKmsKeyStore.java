/*
 * Configures a key store whose token is built from Google Cloud KMS properties: project, location,
 * key ring and JSON credentials, each set under channel.1.token.googleKms and left out when null.
 * The base class creates the token on first use.
 */
package com.misario.ca.keystores;

import com.misario.ezsign.tokens.KGoogleKmsToken;

/**
 * A key store on a Google Cloud KMS key ring (KGoogleKmsToken). The token sends every digest as
 * SHA-256, so CAs on it use SHA-256.
 */
public class KGoogleKmsKeyStore extends KCaKeyStore {

    /**
     * @param jsonCredentialString the service account's JSON credentials.
     */
    public KGoogleKmsKeyStore(String password, String project, String location, String keyRing, String jsonCredentialString) {
        super(password, KGoogleKmsToken::new);
        setProperty("googleKms.project", project);
        setProperty("googleKms.location", location);
        setProperty("googleKms.keyRing", keyRing);
        setProperty("googleKms.jsonCredentialString", jsonCredentialString);
    }
}
