/*
 * Passes certificate and revocation requests for Microsoft CAs to external agents through MongoDB
 * records, and waits for the agents to answer. requestCert and revokeCert first check the CA
 * fields. They then save a CertificateReqMsg addressed to the CA's approved agents and save an
 * empty notification record. Next they poll the request record until its status reads completed or
 * failed, or the configured timeout runs out. A finally block deletes both records whatever the
 * outcome, so nothing is left behind once the call returns or throws.
 */
package com.misario.pki.certman.service.ca;

import com.misario.pki.certman.model.agent.CaAgent;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.message.CertificateNotifyReqMsg;
import com.misario.pki.certman.model.message.CertificateReqMsg;
import com.misario.pki.certman.model.message.RequestType;
import com.misario.pki.certman.repositories.AgentsRepository;
import com.misario.pki.certman.repositories.CertificateNotifyRepository;
import com.misario.pki.certman.repositories.CertificateRequestMsgRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.UserUtils;

import java.util.ArrayList;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class MicrosoftCertificateService {

    @Autowired
    private CertificateRequestMsgRepository certRequestMsgRepository;

    @Autowired
    private CertificateNotifyRepository certNotifyRepository;

    @Autowired
    AgentsRepository agentRepository;

    /**
     * Agent ids with no stored record are skipped silently. Unapproved agents are left out, and
     * their FQDNs are collected only for the error message. The approved ids are returned in input
     * order.
     */
    private String[] getApprovedAgents(String[] agentIds) throws Exception {
        
        // We must be able to use 1 - many agents

        if (agentIds.length == 0)
            throw new Exception("No agents have been specified for this Microsoft CA that can process a request. Update the Certificate Issuer to include at least one approved agent");

        // Go through the agent ids and only select those that are approved
        ArrayList<String> approvedAgents = new ArrayList<String>();
        String deniedAgents = "";
        for (String agentId : agentIds) {

            Optional<CaAgent> agent = agentRepository.findById(agentId);
            if (agent.isPresent()) {
                if (agent.get().isApproved())
                    approvedAgents.add(agentId);
                else
                    deniedAgents += agent.get().getFqdn();
            }
        }

        if (approvedAgents.size() == 0)
            throw new Exception("There are no approved agents that can process the request. Check the CA Issuer has a Permitted Agent selected and that agents have been approved for use. "+(deniedAgents.length() > 0 ? "The following agents are currently denied: "+deniedAgents : ""));

        return approvedAgents.toArray(new String[0]);
    }

    /**
     * ResponseStatusExceptions pass through unchanged, so BAD_REQUEST, a failed agent reply and
     * REQUEST_TIMEOUT keep their status. Any other exception becomes UNPROCESSABLE_ENTITY.
     */
    public String requestCert(MicrosoftCA msCa, String csrData) {

        CertificateReqMsg req = null;
        CertificateNotifyReqMsg notification = null;

        try {
            // Confirm we have the information we need
            if (msCa.getMsConfig() == null || msCa.getMsConfig().length() == 0)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA requires that msConfig is set before a request for a certificate can be made. CA "+msCa.getCaName()+" does not have this information. Update the CA record and retry");

            if (msCa.getTemplate() == null || msCa.getTemplate().length() == 0)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "To obtain a certificate a template must be configured. CA "+msCa.getCaName()+" does not have a template configured. Update the CA record and retry");

            req = addCertRequestMessage(msCa, csrData);
            notification = createNotification();
            return getResponseMessage(req, notification);

        }  catch (ResponseStatusException re) {
            throw re;

        } catch(Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was a problem obtaining the certificate from the CA agent. "+e.getMessage());

        } finally {
            // ensure the request and notification messages are cleaned up
            if (req != null)
                certRequestMsgRepository.deleteById(req.getId());
            // The notification is cleaned up separately, because it may not exist when creating
            // the request failed.
            if (notification != null)
                certNotifyRepository.deleteById(notification.getId());
        }
    }

    /**
     * Needs only msConfig. Unlike requestCert it does not require a template. A completed
     * revocation returns an empty string.
     */
    public String revokeCert(MicrosoftCA msCa, String serialNumber, String reason) {

        CertificateReqMsg req = null;
        CertificateNotifyReqMsg notification = null;

        try {
            // Confirm we have the information we need
            if (msCa.getMsConfig() == null || msCa.getMsConfig().length() == 0)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA requires that msConfig is set before a revocation request can be made. CA "+msCa.getCaName()+" does not have this information. Update the CA record and retry");

            req = addCertRevokeMessage(msCa, serialNumber, reason);
            notification = createNotification();

            return getResponseMessage(req, notification);

        } catch (ResponseStatusException re) {
            throw re;

        } catch(Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was a problem obtaining the certificate from the CA agent. "+e.getMessage());

        } finally {
            // ensure the request and notification messages are cleaned up
            if (req != null)
                certRequestMsgRepository.deleteById(req.getId());
            // When addCertRevokeMessage throws, for example because no approved agent exists, req
            // is still null and nothing is deleted.
            if (notification != null)
                certNotifyRepository.deleteById(notification.getId());
        }
    }

    /**
     * Agents are resolved before anything is saved. If none is approved, the exception leaves no
     * stored request behind.
     */
    private CertificateReqMsg addCertRequestMessage(MicrosoftCA certAuth, String csrData) throws Exception {

        CertificateReqMsg msg = new CertificateReqMsg();

        msg.setAgentIds(getApprovedAgents(certAuth.getAgents()));
        msg.setCaId(certAuth.getId());
        msg.setCsr(csrData);
        msg.setRequestType(RequestType.CERT_REQUEST);
        msg.setRequestingUser(UserUtils.GetLoggedInUsername());

        certRequestMsgRepository.save(msg);

        return msg;
    }

    private CertificateReqMsg addCertRevokeMessage(MicrosoftCA certAuth, String serialNumber, String reason) throws Exception {

        CertificateReqMsg msg = new CertificateReqMsg();

        msg.setAgentIds(getApprovedAgents(certAuth.getAgents()));
        msg.setCaId(certAuth.getId());
        msg.setRequestType(RequestType.REVOCATION_REQUEST);
        msg.setSerialNumberToRevoke(serialNumber);
        msg.setRevocationReason(reason);
        msg.setRequestingUser(UserUtils.GetLoggedInUsername());

        certRequestMsgRepository.save(msg);

        return msg;
    }

    /**
     * An empty record is saved. In this class its id is used only to delete it afterwards.
     */
    private CertificateNotifyReqMsg createNotification() {
        CertificateNotifyReqMsg notification = new CertificateNotifyReqMsg();
        certNotifyRepository.save(notification);
        return notification;
    }

    /**
     * Elapsed time is counted as the sum of the poll intervals, not clock time, so query time adds
     * to the real wait. Example: a timeout of 30000 ms with a 500 ms interval allows at most 60
     * polls.
     */
    private String getResponseMessage(CertificateReqMsg req, CertificateNotifyReqMsg notification) throws Exception {

        long timeMilliSecs = 0;
        long responseTimeoutMillisecs = CmSettings.GetCurrentVersion().getCertRequestTimeoutMilliSecs();
        long milliSecsToWait = CmSettings.GetCurrentVersion().getResponsePollIntervalMilliSecs();

        while(timeMilliSecs < responseTimeoutMillisecs) {

            Optional<CertificateReqMsg> certResponse = certRequestMsgRepository.findById(req.getId());

            // A missing record, or any status other than completed or failed, falls through to
            // sleep and poll again.
            if (certResponse != null && certResponse.isPresent()) {

                CertificateReqMsg certMsgData = certResponse.get();

                // Check response status
                String status = certMsgData.getStatus();
                if (status.compareTo("completed") == 0) {

                    // Add headers/footers for a PEM encoded cert
                    if (req.getRequestType() == RequestType.CERT_REQUEST)
                        return CertUtils.AddHeaderAndFooter(certMsgData.getPemCertificate());
                    else
                        return "";
                }
                else if (status.compareTo("failed") == 0) {
                    // A failed status ends the wait at once with the agent's message, and does not
                    // wait for the timeout.
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The request to "+(req.getRequestType() == RequestType.CERT_REQUEST ? "obtain":"revoke")+" the certificate failed. Reason: "+certMsgData.getMessage());
                }
            }

            // If we get here the request is still processing or its record is gone - so sleep for a short duration then try again
            timeMilliSecs += milliSecsToWait;
            // The counter is advanced before sleeping, so the last sleep can still happen even
            // though the loop then exits with a timeout.
            Thread.sleep(milliSecsToWait);
        }

        // If we get here, the request timed out so throw an error
        throw new ResponseStatusException(HttpStatus.REQUEST_TIMEOUT, "The request to "+(req.getRequestType() == RequestType.CERT_REQUEST ? "obtain":"revoke")+" the certificate from the CA agent timed out");
    }

}
