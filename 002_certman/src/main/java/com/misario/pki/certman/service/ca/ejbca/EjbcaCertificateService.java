/*
 * Manages certificate authorities served by an EJBCA server through its SOAP web service. It
 * registers and updates CA records, fetches CA chains, requests and revokes certificates, and
 * lists the profiles and CAs the authenticating user may use. Before each new client is built, the
 * process-wide default HTTPS socket factory is rebuilt from the CA's auth key store and optional
 * trusted key store, whose passwords come from the credential service. Certificate requests and
 * revocations reuse clients cached by config hash, while chain fetches and listings build a fresh
 * client each time. Add and update fetch the chain before saving, then store each chain
 * certificate against the saved record.
 */
package com.misario.pki.certman.service.ca.ejbca;

import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.ejbca.api.EjbcaProfiles;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.service.CaCredentialService;
import com.misario.pki.certman.service.CertificateService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.Convert;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.sun.xml.ws.developer.JAXWSProperties;
import com.sun.xml.ws.wsdl.parser.InaccessibleWSDLException;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;

import jakarta.xml.ws.BindingProvider;

import org.ejbca.core.protocol.ws.client.gen.AuthorizationDeniedException_Exception;
import org.ejbca.core.protocol.ws.client.gen.Certificate;
import org.ejbca.core.protocol.ws.client.gen.CertificateResponse;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWSService;
import org.ejbca.core.protocol.ws.client.gen.NameAndId;
import org.ejbca.core.protocol.ws.client.gen.UserDataVOWS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class EjbcaCertificateService {
    @Autowired
    CertAuthorityRepository caRepository;

    @Autowired
    CaCredentialService credentialService;

    @Autowired
    private CertificateService certificateService;

    /**
     * While false, getCaCertChain takes the SOAP path. Nothing in this class assigns it, so every
     * chain is fetched over SOAP.
     */
    private boolean useRestInterface = false;

    /**
     * Clients keyed by the string from getConfigHash, so CA objects with equal hashes share one
     * client and its user data. Entries are added by getConnection and never removed in this
     * class.
     */
    HashMap<String, EjbcaConnection> caConnections = new HashMap<String, EjbcaConnection>();

    /**
     * On a cache hit the stored client is returned as is, and the TLS default is not rebuilt, so
     * the client keeps the socket factory it captured when it was created. On a miss it builds a
     * client and attaches the user data that requestCert sends with every CSR: username, issuing
     * CA name, end-entity profile and certificate profile.
     */
    private EjbcaConnection getConnection(EjbCa ca) throws Exception {
        String configHash = ca.getConfigHash();

        if (caConnections.containsKey(configHash)) {
            return caConnections.get(configHash);
        } else {
            EjbcaConnection newConn = createConnectionNoUser(ca);

            UserDataVOWS user = new UserDataVOWS();
            user.setUsername(ca.getAuthUsername());
            user.setCaName(ca.getIssuingCaName());
            user.setEndEntityProfileName(ca.getEndEntityProfile());
            user.setCertificateProfileName(ca.getCertificateProfile());
            newConn.setUserDataVows(user);

            // Stored only after the user data is attached, so every cached client carries it.
            caConnections.put(ca.getConfigHash(), newConn);

            KLogger.Write("Created a new connection to EJBCA. There are now " + caConnections.size() + " connections", KLogger.LOG_LEVEL_INFO);

            return newConn;
        }
    }

    /**
     * The returned connection has null user data. Callers that need a user, such as requestCert,
     * go through getConnection instead.
     */
    private EjbcaConnection createConnectionNoUser(EjbCa ca) throws Exception {
        // The TLS setup must run before the service object is created, because creating it fetches
        // the WSDL over HTTPS. With no auth key store, the process-wide default socket factory
        // is left unchanged.
        if (ca.getAuthKeyStoreB64() != null && ca.getAuthKeyStoreB64().length() > 0) {
            setNewDefaultSSLSocketFactory(ca);
        }
        // Read after the optional reset, so the client captures whichever factory is now the
        // default: either the one just built from this CA's stores or one set earlier.
        SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

        // Selects the JAX-WS reference implementation provider JVM-wide, before the service object
        // below is constructed.
        System.setProperty("javax.xml.ws.spi.Provider", "com.sun.xml.ws.spi.ProviderImpl");

        // The namespace and local name must match the service declared in the WSDL at
        // webServiceUrl, which is used as the WSDL location.
        QName qname = new QName("http://ws.protocol.core.ejbca.org/", "EjbcaWSService");
        String urlstr = ca.getWebServiceUrl();
        // A failure to fetch the WSDL here is what the InaccessibleWSDLException handler in
        // getCaCertChainSOAP reports.
        EjbcaWSService ejbcaWsService = new EjbcaWSService(new URL(urlstr), qname);
        // The factory also goes into the port's request context, so calls through this port keep
        // using it even if another CA later replaces the process default.
        EjbcaWS ejbcaWs = ejbcaWsService.getEjbcaWSPort();
        ((BindingProvider) ejbcaWs).getRequestContext().put(JAXWSProperties.SSL_SOCKET_FACTORY, sslSocketFactory);

        KLogger.Write("Connected to EJBCA with no user data OK", KLogger.LOG_LEVEL_INFO);

        return new EjbcaConnection(ejbcaWsService, ejbcaWs, null);

    }

    /**
     * Builds a fresh client, not a cached one, and asks for the latest chain of issuingCaName.
     * Each certificate is wrapped as PEM and kept in the order EJBCA returns, and addNewCA and
     * update treat index 0 as the CA whose subject DN they record. Every failure becomes a 422
     * whose message depends on the exception type.
     */
    private String[] getCaCertChainSOAP(EjbCa ca)  {
        try {
            EjbcaConnection conn = createConnectionNoUser(ca);

            List<Certificate> certs = conn.getEjbcaWs().getLastCAChain(ca.getIssuingCaName());

            List<String> pemCerts = new ArrayList<>();

            for (Certificate c : certs) {
                // The certificate data bytes are base64 text, so decoding them as UTF-8 gives the
                // PEM body directly without re-encoding.
                String certB64Data = new String(c.getCertificateData(), StandardCharsets.UTF_8);
                pemCerts.add(CertUtils.AddHeaderAndFooter(certB64Data));
            }

            KLogger.Write("Obtained CA certificates from EJBCA Issuer " + ca.getCaName() + " OK", KLogger.LOG_LEVEL_INFO);
            return pemCerts.toArray(new String[0]);
        } catch (AuthorizationDeniedException_Exception deniedEx) {
            String message = "Received unauthorized from the EJBCA web service. " +
                    "Check the Username and that the User KeyStore contains a certificate with the correct permissions " +
                    "to access the RA services. " + deniedEx.getMessage();
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
        } catch (InaccessibleWSDLException wsdlEx) {
            String message = wsdlEx.getMessage();
            // Each nested cause is appended after "; ". For example, message "M" with errors "A"
            // and "B" becomes "M; A; B".
            List<Throwable> errors = wsdlEx.getErrors();

            for (Throwable error : errors) {
                message += "; " + error.getMessage();
            }

            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed whilst requesting the CA certificates for " +
                    ca.getIssuingCaName() + " from the EJBCA web service. " + message);
        } catch (Exception e) {
            String message = "Failed whilst requesting the CA certificates for " +
                    ca.getIssuingCaName() + " from the EJBCA web service. " + e.getMessage();
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
        }
    }

    public String[] getCaCertChainRest(EjbCa ca) {
        return null;
    }

    public String[] getCaCertChain(EjbCa ca) {
        // Use the REST interface if enabled, otherwise use SOAP
        if (useRestInterface) {
            return getCaCertChainRest(ca);
        } else {
            return getCaCertChainSOAP(ca);
        }
    }

    /**
     * Required fields are checked in a fixed order, and the first failure is the one reported:
     * caName, name uniqueness (409), authUsername, authKeyStoreB64, authKeyStoreCredentialId,
     * webServiceUrl, issuingCaName. Nothing is inserted until the chain has been fetched from
     * EJBCA.
     */
    public CertAuthority addNewCA(EjbCa ca) {
        try {
            if (ca.getCaName() == null || ca.getCaName().length() == 0) {
                // Missing required fields are reported as 400 throughout this class.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA name is required for a new CA");
            }

            // Check that the name is unique
            Optional<CertAuthority> existingCa = caRepository.findByCaName(ca.getCaName());
            if (existingCa.isPresent()) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "A CA with name " + ca.getCaName() + " already exists. Please choose a unique name");
            }

            if (ca.getAuthUsername() == null || ca.getAuthUsername().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The username of the user authenticating (authUsername) is required for a new EJB CA");
            }

            if (ca.getAuthKeyStoreB64() == null || ca.getAuthKeyStoreB64().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "A user key store (provided as authKeyStoreB64) is required for a new EJB CA");
            }

            if (ca.getAuthKeyStoreCredentialId() == null || ca.getAuthKeyStoreCredentialId().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "A credential (specified as authKeyStoreCredentialId) containing the password " +
                                "for the keystore is required for a new EJB CA");
            }

            if (ca.getWebServiceUrl() == null || ca.getWebServiceUrl().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The web services URL (webServiceUrl) is required for a new EJB CA");

            }

            if (ca.getIssuingCaName() == null || ca.getIssuingCaName().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The name of the CA (issuingCaName) is required for a new EJB CA");
            }

            // The type is set before insert, so the stored record is marked as an EJBCA CA.
            ca.setCaType(CaTypes.CA_EJBCA);

            // Fetching the chain also exercises the key stores, passwords and URL. A bad
            // credential or an unreachable server fails here with 422, before anything is saved.
            ca.setCaCerts(getCaCertChain(ca));

            // The DN comes from the first certificate in the chain. An empty chain would throw an
            // index exception here, which the generic handler turns into 422.
            String caDn = CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(ca.getCaCerts()[0]));
            ca.setCaSubjectDn(caDn);

            // insert returns the saved record, and its id is what the chain certificates are
            // linked to.
            CertAuthority newCa = caRepository.insert(ca);

            // Add the CA certificates to the repo
            for (String c : ca.getCaCerts()) {
                certificateService.addCaCertToRepo(newCa, c);
            }

            return newCa;
        } catch (ResponseStatusException respEx) {
            KLogger.Write("There was an error whilst creating a new EJBCA. " + respEx.getMessage(),
                    KLogger.LOG_LEVEL_ERROR);
            // Rethrown unchanged so the original status (400, 409, 422) reaches the client.
            throw respEx;
        } catch (Exception e) {
            KLogger.Write("There was an error whilst creating a new EJBCA. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to create new EJBCA issuer. Please check the logs for more details");
        }
    }

    /**
     * Goes through the cached connection because the request needs the user data attached there.
     * The CSR is sent with that user, and "CERTIFICATE" is passed as the response type. The
     * returned base64 data is wrapped as PEM before it is returned.
     */
    public String requestCert(EjbCa ejbCa, String csrData) {
        try {
            EjbcaConnection connection = getConnection(ejbCa);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            CertificateResponse certResp = ejbCaWs.certificateRequest(connection.getUserDataVows(),
                    csrData, 0,
                    null, "CERTIFICATE");

            // The returned certificate doesn't have the -----BEGIN CERT----- header bit add it now
            String certB64Data = new String(certResp.getData(), StandardCharsets.UTF_8);
            return CertUtils.AddHeaderAndFooter(certB64Data);
        } catch (ResponseStatusException respEx) {
            KLogger.Write("There was an error while requesting a certificate from EJBCA " +
                            ejbCa.getCaName() + ". " + respEx.getMessage(),
                    KLogger.LOG_LEVEL_ERROR);
            throw respEx;

        } catch (NullPointerException nullEx) {
            KLogger.Write("There was an error while requesting a certificate from EJBCA " +
                    ejbCa.getCaName() + ". EJBCA returned null", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "There was an error generating the certificate. Check the logs for more information");
        } catch (Exception e) {
            KLogger.Write("There was an error while requesting a certificate from EJBCA " +
                    ejbCa.getCaName() + ". " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "There was an error generating the certificate. " + e.getMessage());
        }
    }

    /**
     * The issuer is named by the CA's stored subject DN, which is set on add and update. The
     * serial is upper-cased, so "0a1f" is sent as "0A1F". Any failure, including a null serial
     * hitting toUpperCase, becomes 422.
     */
    public void revokeCert(EjbCa ejbCa, String serialNumber, String reason) {
        try {
            EjbcaConnection connection = getConnection(ejbCa);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            // Map the revocation reason string to its id
            ejbCaWs.revokeCert(ejbCa.getCaSubjectDn(),
                    serialNumber.toUpperCase(),
                    CertUtils.RevocationReasonIdFromString(reason));

        } catch (Exception e) {
            KLogger.Write("There was an error while revoking certificate with serial number " +
                    serialNumber + " from EJBCA " + ejbCa.getCaName() +
                    ". " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);

            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to revoke certificate. " +
                    e.getMessage());
        }
    }

    /**
     * Only drops the connection's references to the service and port. It does not remove anything
     * from caConnections.
     */
    private void disconnect(EjbcaConnection connection) {
        connection.setEjbcaWs(null);
        connection.setEjbcaWsService(null);
    }

    /**
     * Lists the end-entity profiles the authenticated user is authorized for, mapping each name
     * and id into EjbcaProfiles. Although it declares Exception, every failure reaches the caller
     * as a 422 ResponseStatusException. That includes a 400 raised while loading key stores,
     * because the final catch rewraps it.
     */
    public List<EjbcaProfiles> getEndEntityProfiles(EjbCa ca) throws Exception {
        try {
            EjbcaConnection connection =  createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> profiles = ejbCaWs.getAuthorizedEndEntityProfiles();

            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : profiles) {
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            disconnect(connection);

            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            String message = "Unable to obtain end-entity profiles. Received access denied. Check credentials are correct. "
                    + e.getMessage();
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
        } catch (Exception e) {
            KLogger.Write("There was an error whilst attempting to obtain the end-entity profiles. " +
                    e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain end-entity profiles. " + e.getMessage());
        }
    }

    /**
     * Uses the same fresh-client pattern for the certificate profiles offered by one end-entity
     * profile, whose id can come from getEndEntityProfiles. Unlike that method, failures are
     * thrown as 422 without being logged.
     */
    public List<EjbcaProfiles> getCertProfilesForEndEntity(EjbCa ca, int endEntityProfileId) throws Exception {
        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> profiles = ejbCaWs.getAvailableCertificateProfiles(endEntityProfileId);

            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : profiles) {
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            disconnect(connection);
            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to obtain certificate profiles. " +
                    "Received access denied. Check credentials are correct. "
                    + e.getMessage());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain certificate profiles. " + e.getMessage());
        }
    }

    /**
     * Lists the CAs permitted in one end-entity profile, with the same mapping and 422 handling as
     * the certificate profile lookup.
     */
    public List<EjbcaProfiles> getAvailableCasForEndEntity(EjbCa ca, int endEntityProfileId) throws Exception {
        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> availableCas = ejbCaWs.getAvailableCAsInProfile(endEntityProfileId);

            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : availableCas) {
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            disconnect(connection);
            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to obtain available CAs. " +
                    "Received access denied. Check credentials are correct. "
                    + e.getMessage());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain available CAs. " + e.getMessage());
        }
    }

    /**
     * Lists every CA available to the authenticated user, mapped into EjbcaProfiles. Every failure
     * is thrown as 422.
     */
    public List<EjbcaProfiles> getAvailableCas(EjbCa ca) throws Exception {
        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> availableCas = ejbCaWs.getAvailableCAs();

            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : availableCas) {
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }
            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to obtain available CAs. " +
                    "Received access denied. Check credentials are correct. "
                    + e.getMessage());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain available Cas. " + e.getMessage());
        }
    }

    /**
     * Decodes the base64 text and loads it as a JKS store. Non-JKS data or a wrong password makes
     * load throw, and a null password throws before decoding.
     */
    private KeyStore loadKeyStore(String keyStoreB64, String keyStorePassword) throws Exception {
        ByteArrayInputStream bis = null;
        KeyStore authKeyStore = KeyStore.getInstance("JKS");

        char[] password = keyStorePassword.toCharArray();
        byte[] keyStoreBytes = Convert.B64StringToBytes(keyStoreB64);
        bis = new ByteArrayInputStream(keyStoreBytes);

        authKeyStore.load(bis , password);

        return authKeyStore;
    }

    /**
     * The store's password is looked up by credential id. Every failure, including the 400 thrown
     * inside the try for a missing id, is caught and rethrown as 422.
     */
    private KeyStore getAuthKeyStore(EjbCa ca) {
        try {
            if (ca.getAuthKeyStoreCredentialId() == null || ca.getAuthKeyStoreCredentialId().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "There is no credential associated with this CA");
            }
            String keystorePassword = credentialService.getCredentialClearPassword(ca.getAuthKeyStoreCredentialId());
            return loadKeyStore(ca.getAuthKeyStoreB64(), keystorePassword);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to create the auth key store with the provided credential password. " + e.getMessage());
        }
    }

    /**
     * Returns null when no trusted store is given, which makes the trust manager fall back to the
     * JVM defaults. A store given without a credential id raises a 400 inside the try, which
     * becomes 422 like every other failure.
     */
    private KeyStore getTrustedKeyStore(EjbCa ca) {
        try {
            if (ca.getTrustedKeyStoreB64() == null || ca.getTrustedKeyStoreB64().length() == 0) {
                return null;
            }
            if (ca.getTrustedKeyStoreCredentialId() == null || ca.getTrustedKeyStoreCredentialId().length() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "There is no trusted key stopre credential");
            }
            String keystorePassword = credentialService.getCredentialClearPassword(ca.getTrustedKeyStoreCredentialId());
            return loadKeyStore(ca.getTrustedKeyStoreB64(), keystorePassword);

        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to create the trust key store with the provided credential password. " + e.getMessage());
        }
    }

    /**
     * Sets the default SSL socket factory from the CA's auth key store and trusted key store
     */
    void setNewDefaultSSLSocketFactory(EjbCa ca)
            throws Exception {
        SSLContext sslContext = null;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // The same credential is read again inside getAuthKeyStore to open the store. Because
            // both use authKeyStoreCredentialId, the private keys must share the store's password.
            String keystorePassword = credentialService.getCredentialClearPassword(ca.getAuthKeyStoreCredentialId());
            kmf.init(getAuthKeyStore(ca), keystorePassword.toCharArray());
            KeyManager[] km = kmf.getKeyManagers();

            // Initialise the trust manager with the trusted key store if one has been provided,
            // else (null) with the JVM's default trust anchors
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            KeyStore trustks = getTrustedKeyStore(ca);
            tmf.init(trustks);
            TrustManager[] tm = tmf.getTrustManagers();

            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the default source of randomness.
            sslContext.init(km, tm, null);
            // From here on, HTTPS connections that use the default factory present this CA's
            // client certificate and trust, until another CA resets the default.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (ResponseStatusException respEx) {
           throw respEx;
        } catch (Exception e1) {
            throw new Exception("There was an error setting the TLS trust. " +
                    "Check the keystores and passwords are correct");
        }

    }

    /**
     * A new name is checked against other records only: ids are compared ignoring case, so keeping
     * the CA's own name passes. Then every non-null property is copied across, and allowDnRequests
     * and permittedCsrGeneratorIds are set explicitly when present.
     */
    private EjbCa updateChangedFields(EjbCa caWithUpdates, EjbCa caToUpdate) {
        if (caWithUpdates.getCaName() != null && !caWithUpdates.getCaName().isEmpty()){
            // Check that the name is unique
            Optional<CertAuthority> existingCa = caRepository.findByCaName(
                    caWithUpdates.getCaName());
            if (existingCa.isPresent() && (existingCa.get().getId().compareToIgnoreCase(caToUpdate.getId()) != 0)) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "A CA with name " + caWithUpdates.getCaName() +
                                " already exists. Please choose a unique name");
            }
            caToUpdate.setCaName(caWithUpdates.getCaName());
        }

        // The id is saved before the copy and restored after it, so an id in the update body
        // cannot change which record is saved.
        String currentId = caToUpdate.getId();
        DataUtils.CopyNonNullProperties(caWithUpdates, caToUpdate);
        caToUpdate.setId(currentId);

        if (caWithUpdates.getAllowDnRequests() != null) {
            caToUpdate.setAllowDnRequests(caWithUpdates.getAllowDnRequests());
        }

        if (caWithUpdates.getPermittedCsrGeneratorIds() != null) {
            caToUpdate.setPermittedCsrGeneratorIds(caWithUpdates.getPermittedCsrGeneratorIds());
        }

        return caToUpdate;
    }

    /**
     * Loads the record by id and casts it to EjbCa, so the stored record must be an EJBCA CA. The
     * chain is fetched again with the merged settings, so a bad URL or credential fails with 422
     * before save. The chain certificates are then added again against the saved record.
     */
    public EjbCa update(String id, EjbCa caWithUpdates) {
        Optional<CertAuthority> currentCa = caRepository.findById(id);

        if (currentCa.isPresent()) {
            // There is an existing CA
            EjbCa currentEjbCa = (EjbCa) currentCa.get();

            // Set any values that have been present in the ejb ca with the values to update
            EjbCa updatedCa = updateChangedFields(caWithUpdates, currentEjbCa);
            // Forces the type back to EJBCA even if the update body carried a different caType.
            updatedCa.setCaType(CaTypes.CA_EJBCA);
            updatedCa.setCaCerts(getCaCertChain(updatedCa));
            // As on add, the subject DN and the stored CA certificates follow the chain.
            updatedCa.setCaSubjectDn(CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(updatedCa.getCaCerts()[0])));
            // save returns the persisted record, which is then used to link the chain
            // certificates.
            updatedCa = caRepository.save(updatedCa);
            for (String c : updatedCa.getCaCerts()) {
                certificateService.addCaCertToRepo(updatedCa, c);
            }

            return updatedCa;
        }

        // An unknown id is reported as 404.
        throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                "No CA with id " + id + " was found.  Unable to update");
    }
}
