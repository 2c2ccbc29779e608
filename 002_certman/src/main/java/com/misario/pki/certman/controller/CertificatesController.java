/*
 * Exposes the certificate store over HTTP under /certs, and nearly every handler hands its work
 * straight to the injected CertificateService. Handlers that look a certificate or CSR up by ID
 * first get an Optional from the service. They turn an empty one into a 404 before any further
 * step, so later calls to get() cannot fail. Issuance, renewal and revocation write the incoming
 * request to KLogger before passing it on, and revocation also turns service exceptions into 422
 * responses. The export endpoints for PEM, PKCS#12, JKS and PKCS#7 return the service's string
 * output unchanged.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.CertificateRequest;
import com.misario.pki.certman.model.certs.CertificateSearch;
import com.misario.pki.certman.model.certs.RevocationReasons;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.ChangeCertAttribsApi;
import com.misario.pki.certman.model.certs.api.ChangeOwnerApi;
import com.misario.pki.certman.model.certs.api.ChangeTeamApi;
import com.misario.pki.certman.model.certs.api.ImportCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateResponseApi;
import com.misario.pki.certman.model.certs.api.UpdateCertExtraDetailsApi;
import com.misario.pki.certman.model.certs.api.UpdateCertExtraEmailsApi;
import com.misario.pki.certman.model.users.api.AvailableOwnersApi;
import com.misario.pki.certman.model.users.api.AvailableTeamsApi;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.service.CertificateService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Several handlers share the "/{id}" template with fixed paths such as "/total", "/issuers" and
 * "/revocationreasons". Spring prefers the literal segment, so GET /certs/total reaches
 * getCertCount and not getCertbyId.
 */
@RestController
@RequestMapping("/certs")
public class CertificatesController {

    /**
     * Field injection means Spring sets this after construction, so the controller only works when
     * taken from the Spring context. Built with new, the field stays null and every handler fails.
     */
    @Autowired
    private CertificateService certService;

    @Operation(summary = "Get all certificates - warning: this will return them all!", hidden = false)
    @GetMapping(value = "")
    public List<CertManCertificate> getAllCerts() {
        // The whole collection comes back in one response with no paging, so its size grows with
        // the store.
        return certService.findAll();
    }

    @Operation(summary = "Gets the total count of certificates in the system", hidden = false)
    @GetMapping(value = "/total")
    public String getCertCount() {
        // The long count is sent as plain text, so the body is a bare number such as 1532 rather
        // than a JSON object.
        return Long.toString(certService.getTotalNumberOfCerts());
    }

    @Operation(summary = "Get all unique Issuer DNs", hidden = false)
    @GetMapping(value = "/issuers")
    public List<String> getAllIssuers() {
        return certService.getIssuers();
    }

    @Operation(summary = "Get all unique certificate owners", hidden = false)
    @GetMapping(value = "/owners")
    public List<String> getAllOwners() {
        return certService.getOwners();
    }

    @Operation(summary = "Search for certificates", hidden = false)
    @PostMapping(value = "/search")
    public List<CertManCertificate> search(@RequestBody CertificateSearch searchItems) {
        // The search body goes to the service untouched, and all matching rules are applied there.
        return certService.search(searchItems);
    }

    @Operation(summary = "Moves a certificate between teams", hidden = false)
    @PostMapping(value = "/moveteam")
    public CertManCertificate moveTeams(@RequestBody ChangeTeamApi changeTeam) {
        // The request body alone says which certificate moves and to which team, and the updated
        // certificate is returned.
        return certService.moveTeam(changeTeam);
    }

    @Operation(summary = "Gets the list of available team names and IDs. Should be called before calling changeowner", hidden = false)
    @GetMapping(value = "/availableowners")
    public List<AvailableOwnersApi> getAvailableTeams() {
        return certService.getAvailableOwners();
    }

    @Operation(summary = "Changes the owner of a certificate", hidden = false)
    @PostMapping(value = "/changeowner")
    public CertManCertificate changeOwner(@RequestBody ChangeOwnerApi changeOwner) {
        return certService.changeOwner(changeOwner);
    }

    @Operation(summary = "Gets the list of available owner username and IDs. Should be called before calling changeowner", hidden = false)
    @GetMapping(value = "/availableteams")
    public List<AvailableTeamsApi> getAvailableOwners() {
        return certService.getAvailableTeams();
    }

    @Operation(summary = "Get all CSRs - warning: this will return them all!", hidden = false)
    @GetMapping(value = "/allcsrs")
    public List<CertificateRequest> getAllCsrs() {
        return certService.getAllCsrs();
    }

    @Operation(summary = "Get a CSR given its ID", hidden = false)
    @GetMapping(value = "/csr/{id}")
    public Optional<CertificateRequest> getCsr(@PathVariable("id") String id) {
        Optional<CertificateRequest> csr = certService.getCsrById(id);
        if (csr.isEmpty()) {
            // Because of this check, the Optional returned below is never empty, and a missing ID
            // is reported with the ID echoed in the message.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no CSR with ID " + id);
        }
        return csr;
    }

    @Operation(summary = "Get a certificate given its ID", hidden = false)
    @GetMapping(value = "/{id}")
    public Optional<CertManCertificate> getCertbyId(@PathVariable("id") String id) {
        Optional<CertManCertificate> cert = certService.findById(id);
        if (cert.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + id);
        }
        // The hasKeyData flag comes from a separate service query on the certificate's ID and is
        // set on the object just fetched. This handler does not save it, so the flag only shapes
        // this response.
        cert.get().setHasKeyData(certService.certHasKeyData(cert.get().getId()));
        return cert;
    }



    @Operation(summary = "Get the certificate's issuer, given the certificate's ID. Returns the issuer cert (PEM data)", hidden = false)
    @GetMapping(value = "/{id}/issuer")
    public String getCertIssuerbyId(@PathVariable("id") String id) {
        // This call sits outside the try block, so any exception it raises propagates as it is and
        // is not turned into the 422 below.
        X509Certificate issuerCert = certService.getIssuerCert(id);
        try {
            // Only a failure while encoding the issuer as PEM reaches the catch, which reports it
            // as 422 with the underlying error message appended.
            return CertUtils.GetAsPem(issuerCert);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " +
                    id + ". Found issuer but the data was corrupt. Error: " + e.getMessage());
        }
    }


    @Operation(summary = "Get the certificate's issuer, given the certificate's ID. Returns the issuer cert ID", hidden = false)
    @GetMapping(value = "/{id}/issuerid")
    public String getCertIssuerIdbyId(@PathVariable("id") String id) {
        return certService.getIssuerCertId(id, false);
    }


    @Operation(summary = "Updates the certificate attributes", hidden = false)
    @PatchMapping(value = "/{id}")
    public Optional<CertManCertificate> changeCertAttribs(@PathVariable("id") String certId, @RequestBody ChangeCertAttribsApi attribs) {
        // Unlike the GET on the same path, an empty result is not turned into a 404 here; the
        // service's Optional is returned as it is.
        return certService.updateCertAttribs(certId, attribs);
    }




    /**
     * Returns all certificates that expire between the dates given. Does not have to be certificates that
     * were issued in that window (they may have been issued previously)
     */
    @Operation(summary = "Return all certificates expiring between two dates")
    @PostMapping(value = "/expiringbetween")
    public List<CertManCertificate> getCertbyValidity(@RequestBody CertManCertificate cert) {
        // Only validFrom and validTo of the posted certificate are read, and they become the two
        // bounds of the expiry window; every other field in the body is ignored.
        return certService.getCertsByValidity(cert.getValidFrom(), cert.getValidTo());
    }


    /**
     * Allows users to request a certificate from a PKCS#10 request
     */
    @Operation(summary = "Request a certificate from a CSR/PKCS#10")
    @PostMapping(value = "/requestp10")
    public CertificateResponseApi requestCertFromCsr(@RequestBody CertificateRequestApi requestData) {
        // A null CA name is logged as empty quotes, giving "for CA ''" instead of the word null.
        KLogger.Write("Received request to generate a certificate from a provided CSR for CA '" +
                ((requestData.getCaName() == null) ? "" : requestData.getCaName()) + "'", KLogger.LOG_LEVEL_INFO);
        // The four fixed trailing arguments are interpreted by the service; this handler forwards
        // the request body without changes.
        return certService.requestCertFromCsr(requestData, false, null, true, null);
    }


    /**
     * Allows a user to request a certificate. The CSR will be generated and populated and a PKCS#12 certificate
     * will be generated and returned to the user
     */
    @Operation(summary = "Request a certificate. The CSR will be generated and a password protected PKCS#12 returned")
    @PostMapping(value = "/request")
    public CertificateResponseApi requestCert(@RequestBody CertificateRequestApi requestData) {
        // Here the DN, CA name and generator name are joined without null checks, and Java string
        // joining prints a missing value as "null" rather than throwing.
        KLogger.Write("Received request to generate a CSR and certificate with Subject: " + requestData.getDn()
                + " from CA '" + requestData.getCaName() + "' using CSR generator '" + requestData.getCsrGeneratorName() + "'", KLogger.LOG_LEVEL_INFO);
        return certService.requestCert(requestData, true, null);
    }


    @Operation(summary = "Renew a current certificate")
    @PostMapping(value = "/{id}/renew")
    public CertificateResponseApi renewCert(@PathVariable("id") String certToRenewId, @RequestBody CertificateRequestApi requestData) {
        KLogger.Write("Received request to renew certificate with ID: " + certToRenewId, KLogger.LOG_LEVEL_INFO);
        // The certificate to renew comes from the path, and the posted request data travels with
        // it to the service.
        return certService.renewCert(certToRenewId, requestData, true);
    }


    @Operation(summary = "Get the possible revocation reasons")
    @GetMapping(value = "/revocationreasons")
    public List<String> getRevocationReasons() {
        // The list comes from the RevocationReasons model class and not from the service.
        return RevocationReasons.get();
    }


    @Operation(summary = "Revoke a certificate")
    @PostMapping(value = "/revoke")
    public RevokeCertificateResponseApi revokeCert(@RequestBody RevokeCertificateApi revokeData) {
        try {
            // Every failure from the service ends as a 422, including any ResponseStatusException
            // it raises, whose own status is replaced.
            return certService.revokeCert(revokeData, true, null);
        } catch (AwaitingApprovalException approvalException) {
            String msg = "Revocation requires approval. The revocation request has been received and will be actioned once approved. " +
                    "Check your approvals for the status of this request.";
            KLogger.Write(msg, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, msg);
        } catch (Exception e) {
            KLogger.Write("Revocation Failed. A revocation request was sent to the CA but there was a problem obtaining the response. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            // The response reason is the exception's own message, while the log line adds context
            // about the CA response.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }


    @Operation(summary = "Delete a certificate", hidden = false)
    @DeleteMapping(value = "/{id}")
    public void deleteCert(@PathVariable("id") String id) {
        // The lookup before deleting means an unknown ID gives a clear 404 instead of whatever the
        // service's delete would do with it.
        Optional<CertManCertificate> cert = certService.findById(id);
        if (cert.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + id + " unable to delete");
        }
        certService.delete(id);
    }


    @Operation(summary = "Import a certificate", hidden = false)
    @PostMapping(value = "/import")
    public CertManCertificate importCert(@RequestBody ImportCertificateApi importCert) {
        return certService.importCert(importCert);
    }


    @Operation(summary = "Set whether to track a certificate", hidden = false)
    @PostMapping(value = "/{id}")
    public CertManCertificate updateCertMonitoring(@PathVariable("id") String id, @RequestParam boolean monitor) {
        return certService.setExpiryTracking(id, monitor);
    }


    @Operation(summary = "Get the CSR associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping(value = "/{id}/csr")
    public Optional<CertificateRequest> getCsrForCert(@PathVariable("id") String id) {
        Optional<CertManCertificate> cert = certService.findById(id);
        if (cert.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + id);
        } else if (cert.get().getCsrId() != null && cert.get().getCsrId().length() != 0) {
            return certService.getCsrData(cert.get().getCsrId());
        } else {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no CSR data for certificate with ID " + id);
        }
    }



    @Operation(summary = "Get the PKCS12 data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping(value = "/{id}/p12")
    public String getP12DataForCert(@PathVariable("id") String id) {
        // No existence check happens here, so an unknown ID is handled entirely by the service.
        return certService.getP12Data(id);
    }



    @Operation(summary = "Get the JKS data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping(value = "/{id}/jks")
    public String getJksDataForCert(@PathVariable("id") String id) {
        return certService.getJksData(id);
    }

    @Operation(summary = "Get the PEM data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping(value = "/{id}/pem")
    public String getPemDataForCert(@PathVariable("id") String id) {
        // The boolean picks the variant: false here for /pem and true in the /clearpem handler
        // below, which otherwise makes the same call.
        return certService.getPemData(id, false);
    }

    @Operation(summary = "Get the Clear PEM data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping(value = "/{id}/clearpem")
    public String getClearPemDataForCert(@PathVariable("id") String id) {
        return certService.getPemData(id, true);
    }


    @Operation(summary = "Get the Certificate and chain as a PKCS7", hidden = false)
    @GetMapping(value = "/{id}/p7")
    public String getP7ChainForCert(@PathVariable("id") String id) {
        // The service receives true with the ID and returns the certificate and chain as one
        // PKCS#7 string.
        return certService.getP7ChainData(id, true);
    }


    @Operation(summary = "Update a certificate's extra details", hidden = false)
    @PostMapping(value = "/updatedetails")
    public CertManCertificate updateDetails(@RequestBody UpdateCertExtraDetailsApi details) {
        // The target ID is taken from the body rather than the path, so the client must include it
        // alongside the new details.
        return certService.updateCertExtraDetails(details.getId(), details.getExtraDetails());
    }

    @Operation(summary = "Update a certificate's extra emails", hidden = false)
    @PostMapping(value = "/updateemails")
    public CertManCertificate updateEmails(@RequestBody UpdateCertExtraEmailsApi details) {
        return certService.updateCertExtraEmails(details.getId(), details.getExtraEmails());
    }

}
