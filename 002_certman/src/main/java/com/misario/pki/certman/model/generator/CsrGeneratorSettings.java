/*
 * Stored settings for making keys and CSRs, with every value, including keySize, kept as text.
 */
package com.misario.pki.certman.model.generator;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * How keys and CSRs are made here for requests by DN: "RSA" with a hash and key size, otherwise
 * ECDSA on a named curve.
 */
@Document(collection = DbCollections.GENERATORS)
public class CsrGeneratorSettings {
    @Id
    private String id;
    private String name;
    private String signatureAlgorithm;
    private String hashAlgorithm;
    /**
     * A String, so any caller that needs a number must parse it, and a non-numeric value is not
     * rejected here.
     */
    private String keySize;
    /**
     * Read only when the signature algorithm is something other than "RSA".
     */
    private String ellipticCurveName;

    public String getId() {return id;}
    public String getName() {return name;}
    public String getSignatureAlgorithm() {return signatureAlgorithm;}
    public String getHashAlgorithm() {return hashAlgorithm;}
    public String getKeySize() {return keySize;}
    public String getEllipticCurveName() {return ellipticCurveName;}

    public void setName(String name) {this.name = name;}
    public void setSignatureAlgorithm(String signatureAlgorithm) {this.signatureAlgorithm = signatureAlgorithm;}
    public void setHashAlgorithm(String hashAlgorithm) {this.hashAlgorithm = hashAlgorithm;}
    public void setKeySize(String keySize) {this.keySize = keySize;}
    public void setEllipticCurveName(String ellipticCurveName) {this.ellipticCurveName = ellipticCurveName;}
}
