package com.misario.pki.certman.service.generator;

import com.misario.ezsign.KEzSign;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.utils.KLogger;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

//
// A class to encapsulate the generation of a CSR file
public class CsrGenerator {
	/**
	 * Each instance owns one in-memory channel, so generateCsr and the later getPkcs12 must run on
	 * the same instance for the generated key to be available.
	 */
	Properties csrGenSettings = null;
	String TEMP_CHAN_NAME = "TEMPCH";
	String PWD_UNDER_PWD = "qOVLpDxT0pE78G4lJKCdx9aPHXfTIrNxrMpzpDwNfYsife37gIFlXXPJS1IBtLbUNoUUkA==";
	String TOKEN_TYPE = "SOFTWARE";

	KEzSign ezSign = null;

	public CsrGenerator() {}

	//
	// Create the CSR generator instance
	public CsrGenerator(CsrGeneratorSettings settings) throws ResponseStatusException {
		try {
			csrGenSettings = new java.util.Properties();

			csrGenSettings.setProperty("channel.1.signature.algorithm", settings.getSignatureAlgorithm());
			// Exact, case-sensitive match. Any other value, including "rsa", takes the ECC branch
			// and needs a curve name.
			if(settings.getSignatureAlgorithm().compareTo("RSA") == 0) {
				csrGenSettings.setProperty("channel.1.signature.hash", settings.getHashAlgorithm());
				csrGenSettings.setProperty("channel.1.signature.keySize", settings.getKeySize());
			} else {
				csrGenSettings.setProperty("channel.1.signature.ecc.curve", settings.getEllipticCurveName());
			}
			csrGenSettings.setProperty("log.level","0");
			csrGenSettings.setProperty("keyStoreDir", "."); // local directory, but not used as we are creating in memory
			csrGenSettings.setProperty("channel.1.name", TEMP_CHAN_NAME);
			csrGenSettings.setProperty("channel.1.tokenType", TOKEN_TYPE);
			csrGenSettings.setProperty("channel.1.token.password", PWD_UNDER_PWD);
			csrGenSettings.setProperty("channel.1.saveObjectsToDisk", "false");

			ezSign = new KEzSign(csrGenSettings, "password", 1);
		} catch (Exception e) {
			KLogger.Write("An attempt to create the CSR generator failed. Probably because of some mis-configuration. The error was: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			// Every construction failure maps to HTTP 424, including a null settings object or
			// null property values.
			throw new ResponseStatusException(HttpStatus.FAILED_DEPENDENCY, "Unable to create the CSR generator in order to generate the CSR. " + e.getMessage());
		}
	}

	//
	// Generate the CSR and return it as a pem-encoded CSR string
	public String generateCsr(String dn, String[] sans) throws ResponseStatusException {
		try {
			List<String> sansList = null;
			// Null and empty arrays both pass null to generateCsr, never an empty list.
			if(sans != null && sans.length > 0) {
				sansList = Arrays.asList(sans); // A list of IP addresses or domains.
			}

			return ezSign.generateCsr(TEMP_CHAN_NAME, dn, sansList);
		} catch (Exception e) {
			KLogger.Write("The CSR generator failed to generate the CSR. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.FAILED_DEPENDENCY,  e.getMessage());
		}
	}

	//
	// Generate a PKCS12 from the issued certificate, the CA certificates and the generated private key
	public String getPkcs12(X509Certificate issuedCert, List<X509Certificate> caCerts, String password) {
		try {
			// Import the CA certificates
			for(X509Certificate c: caCerts) {
				ezSign.importCertificate(TEMP_CHAN_NAME, c);
			}

			// Import the certificate
			ezSign.importCertificate(TEMP_CHAN_NAME, issuedCert);
			// Needs the key created by generateCsr on this instance, and must follow the import of
			// issuedCert.
			ezSign.setAsSigningCertificate(TEMP_CHAN_NAME, issuedCert);

			// Get the PKCS12
			return ezSign.getPkcs12(TEMP_CHAN_NAME, password);
		} catch (Exception e) {
			KLogger.Write("The CSR generator failed to create the PKCS12. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			// The full error goes only to the log. The caller gets a generic message.
			throw new ResponseStatusException(HttpStatus.FAILED_DEPENDENCY,  "The CSR generator failed to create the PKCS12. Please contact an administrator for more details");
		}
	}

}
