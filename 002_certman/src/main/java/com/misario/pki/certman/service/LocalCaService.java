package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.utils.CertUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * A service to manage the Local CAs
 */
@Service
public class LocalCaService {
    @Autowired
    private CertAuthorityRepository caRepository;

    @Autowired
    private LocalCaProfilesRepository profilesRepository;

    @Autowired
    private LocalCaConfigRepository configRepository;
    
    @Autowired
    private CertificateService certificateService;

    @Autowired
    private MongoUserDetailsService userRepository;

    /**
     * Add a new Local CA
     * @param ca A Local CA
     * @return The new Local CA entry
     */
    public CertAuthority addNewCA(LocalCa ca) {
        if (ca.getCaName() == null || ca.getCaName().length() == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA name field is required for a new CA");
        }

        Optional<CertAuthority> existingCa = caRepository.findByCaName(ca.getCaName());

        if (existingCa.isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA with name " + ca.getCaName() + " already exists. Please choose a unique name");
        }

        if (ca.getLocalCaConfigId() == null || ca.getLocalCaConfigId().length() == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "localCaId is required for a new CA");
        }

        if (ca.getCertProfileId() == null || ca.getCertProfileId().length() == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "profileId is required for a new CA");
        }

        if (!localCaConfigExists(ca.getLocalCaConfigId())) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no local CA with ID: " + ca.getLocalCaConfigId());
        }

        if (!localCertProfileExists(ca.getCertProfileId())) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no cert profile ID: " + ca.getCertProfileId());
        }

        ca.setCaType(CaTypes.CA_LOCAL);

        // Set the subjectdn and CA certs for performance
        var local = configRepository.findById(ca.getLocalCaConfigId());
        var caPemCert = "";
        // The config was confirmed to exist above. The subject DN and chain are stored with the CA
        // so reads need not rebuild them.
        if (local.isPresent()) {
            caPemCert = local.get().getCaCetificatePem();
            String caDn = CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(caPemCert));
            ca.setCaSubjectDn(caDn);
            ca.setCaCerts(getCertChain(local.get()));
        }

        // The CA is inserted first so its new ID can be written into the CA certificate's
        // issuerId.
        CertAuthority newCa = caRepository.insert(ca);

        // Link the certificate to the CA config
        Optional<CertManCertificate> caCert = certificateService.findById(local.get().getCaCertificateId());

        if (caCert.isPresent()) {
            caCert.get().setIssuerId(newCa.getId());
            certificateService.save(caCert.get());
        }
        
        return newCa;
    }

    /**
     * Get the chain of PEM certs for a Local CA config. Works up the chain from wherever it is in the tree until the root
     * is reached or the top of the local CAs works up
     * @param ca The CA to get the chain for
     * @return The certificate chain as a list of PEM certificates
     */
    private String[] getCertChain(LocalCaConfig ca) {
    	// Element 0 is always this CA's own certificate. Each later element is the issuer of the
    	// one before it, so the last element is the highest certificate found.
    	ArrayList<String> certChain = new ArrayList<>();
    	
    	// Add the first cert
    	certChain.add(ca.getCaCetificatePem());
    	boolean foundRoot = false;
    	
    	// What is the maximum number of steps up the chain that we will go to see if we can find a root?
    	// Note this shouldn't be an issue unless there is something strange with the cert relationships
    	int counter = 0;
    	// This caps the walk through issuerId links at 10 steps. That stops a loop in the links,
    	// for example A issued by B and B issued by A. The walk adds at most 10 certificates,
    	// giving at most 11 from local configs.
    	int maxPathLen = 10;
    	
    	// Work up our chain of CAs
    	while(ca != null && !ca.isRootCa() && ca.getIssuerId() != null && counter < maxPathLen) {
    		Optional<LocalCaConfig> issuerOpt = configRepository.findById(ca.getIssuerId());
    		if (issuerOpt.isPresent()) {
        		ca = issuerOpt.get();
        		certChain.add(ca.getCaCetificatePem());
    		} else {
    			// An issuer ID with no matching config ends the walk and leaves the chain as it
    			// is.
    			ca = null;
    		}
    		counter++;
    	}

    	// Now either we have found the top of our Local CA tree
    	// Or there it is as yet unknown if our tree leads to a root
    	
    	// Get the last cert in the chain
    	String lastCertPem = certChain.get(certChain.size()-1);
    	// The walk may have stopped at a config flagged as root, at a missing issuer or at the
    	// step limit. In every case the search continues from the last certificate, unless that
    	// certificate is itself a root.
    	X509Certificate lastCert = CertUtils.GetCertFromPem(lastCertPem);

    	// Carry on working up if the last CA in the chain isn't root 

    	if (!CertUtils.IsCertificateRoot(lastCert)) {
    		// Lets see if we can find any certs where the subject matches the issuer DN of this one and there is a certman certificate entry
    		while (lastCert != null && !foundRoot) {
        		// A matching DN alone does not add a candidate. Each candidate must also pass
        		// CertIsIssuer against the last certificate, and the first one that passes is
        		// used. The loop ends at a root, or when no candidate is found or none passes.
        		List<CertManCertificate> potentialIssuers = certificateService.findBySubjectDn(CertUtils.GetIssuerDn(lastCert));
        		if(potentialIssuers.size() == 0) {
        			lastCert =  null;
        		} else {
        			boolean foundIssuer = false;
        			// Test these potential issuers to see if their keys verify the cert in the last entry in the list
                	for(CertManCertificate issuerCertMan : potentialIssuers) {
                		X509Certificate issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                		if(CertUtils.CertIsIssuer(lastCert, issuerCert)) {
                			certChain.add(issuerCertMan.getPemCert());
                			// If this is a root cert then we've finished
                        	if (CertUtils.IsCertificateRoot(issuerCert)) {
                            	foundRoot = true;
                            }
                        	lastCert = issuerCert;
                        	foundIssuer = true;
                        	break;
                		}
                	}
                	// Stop if none of the candidates issued the last cert
                	if (!foundIssuer) {
                		lastCert = null;
                	}
            	}
			}
    	}
    	
    	// The returned chain always has at least one element.
    	return certChain.toArray(new String[0]);
    }

    /**
     * Does a local CA config exist with the given ID
     * @param id The ID to check
     * @return True if the ID exists
     */
    private boolean localCaConfigExists(String id) {
        Optional<LocalCaConfig> existingCaConfig = configRepository.findById(id);
        return existingCaConfig.isPresent();
    }

    /**
     * Does a local Cert Profile exist with the given ID
     * @param id The ID to check
     * @return True if the ID exists
     */
    private boolean localCertProfileExists(String id) {
        Optional<LocalCaCertProfile> existingProfile = profilesRepository.findById(id);
        return existingProfile.isPresent();
    }

    /**
     * Compare two CAs and update the caToUpdate fields with the caWithUpdates fields
     * @param caWithUpdates the CA to get the fields from
     * @param caToUpdate The CA to update
     * @return The CA with fields updated
     */
    private LocalCa updateChangedFields(LocalCa caWithUpdates, LocalCa caToUpdate) {
        // A null or empty string field in caWithUpdates means that field is left unchanged.
        if (caWithUpdates.getCaName() != null && !caWithUpdates.getCaName().isEmpty()) {
            // Check to see if the (updated) name already exists for another CA
            var existingCa = caRepository.findByCaName(caWithUpdates.getCaName());

            // If this update is for another ID throw an error

            if (existingCa.isPresent() && existingCa.get().getId().compareToIgnoreCase(caToUpdate.getId()) != 0) {
                throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA with name " + caWithUpdates.getCaName() + " already exists. Please choose a unique name");
            }

            caToUpdate.setCaName(caWithUpdates.getCaName());
        }

        // Check there is a valid config for the update
        if (caWithUpdates.getLocalCaConfigId() != null && !caWithUpdates.getLocalCaConfigId().isEmpty()) {
            boolean caExists = localCaConfigExists(caWithUpdates.getLocalCaConfigId());

            if (!caExists) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no local CA with ID: " + caWithUpdates.getLocalCaConfigId());
            }
            
            caToUpdate.setLocalCaConfigId(caWithUpdates.getLocalCaConfigId());
        }

        // Check the CA cert profile for the update if it has been changed
        if (caWithUpdates.getCertProfileId() != null && !caWithUpdates.getCertProfileId().isEmpty()) {
            boolean certProfileExists = localCertProfileExists(caWithUpdates.getCertProfileId());

            // If NOT then throw an error
            if (!certProfileExists) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate profile with ID: " + caWithUpdates.getCertProfileId());
            }
            caToUpdate.setCertProfileId(caWithUpdates.getCertProfileId());
        }

        // Check there is a valid DnRestriction for the update - if caWithUpdates restriction is set to 0 we default to no restriction
        if (caWithUpdates.getDnRestrictionId() != null && !caWithUpdates.getDnRestrictionId().isEmpty()) {
            // Do we have a restriction and not disabling restrictions?
            if (caWithUpdates.getDnRestrictionId().compareTo("0") != 0) {
                certificateService.getDnRestriction(caWithUpdates.getDnRestrictionId());
            }
            caToUpdate.setDnRestrictionId(caWithUpdates.getDnRestrictionId());
        }

        // Null means unchanged, so false can still be set here. An empty list below replaces the
        // stored list.
        if (caWithUpdates.getAllowDnRequests() != null) {
            caToUpdate.setAllowDnRequests(caWithUpdates.getAllowDnRequests());
        }

        if (caWithUpdates.getPermittedCsrGeneratorIds() != null) {
            caToUpdate.setPermittedCsrGeneratorIds(caWithUpdates.getPermittedCsrGeneratorIds());
        }

        return caToUpdate;
    }

    /**
     * Update a local CA
     * @param id The ID of the local CA to update
     * @param caWithUpdates The details to update
     * @return The updated Local CA entry
     */
    public LocalCa update(String id, LocalCa caWithUpdates) {
        
    	Optional<CertAuthority> currentCa = caRepository.findById(id);
        if (currentCa.isPresent()) {
        	// The stored CA for this ID must be a LocalCa, or the cast throws.
        	LocalCa currentLocalCa = (LocalCa) currentCa.get();
        	
            LocalCa updatedCa = updateChangedFields(caWithUpdates, currentLocalCa);

            // Set the subjectdn and CA certs for performance
            var configOpt = configRepository.findById(updatedCa.getLocalCaConfigId());
            if (configOpt.isPresent()) {
                String caPemCert = configOpt.get().getCaCetificatePem();
                String caDn = CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(caPemCert));
                updatedCa.setCaSubjectDn(caDn);
                updatedCa.setCaCerts(getCertChain(configOpt.get()));
            }

            return caRepository.save(updatedCa);
        } else {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No CA with id " + id + " was found.  Unable to update");
        }
    }
}
