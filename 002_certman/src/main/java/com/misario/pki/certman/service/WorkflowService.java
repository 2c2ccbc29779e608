package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.repositories.WorkflowRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * CRUD operations for workflow management and internal business logic for use by the application.
 */
@Service
public class WorkflowService {

    @Autowired
    WorkflowRepository workflowRepo;

    @Autowired
    ApprovalService approvalService;

    @Autowired
    TeamsService teamsService;

    @Autowired
    MongoUserDetailsService userService;

    /**
     * Returns all workflows
     *
     * @return the workflows
     */
    public List<Workflow> getAllWorkflows() {
        return workflowRepo.findAll();
    }

    /**
     * Returns the Workflow with the given ID
     *
     * @param id the ID
     * @return the workflow
     */
    public Workflow getWorkflow(String id) {
        Optional<Workflow> w = workflowRepo.findById(id);
        if (w.isPresent()) {
            return w.get();
        } else {
            // A missing ID is reported as 422 rather than 404.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no Workflow with ID "+id);
        }
    }

    /**
     * Returns all of the workflows which run on the given action i.e. "Certificate Requested"
     *
     * @param onAction the action which will trigger running of the workflows
     *
     * @return the matching workflows
     */
    public List<Workflow> getAllWorkflowsOnAction(String onAction) {
        List<Workflow> workflows = workflowRepo.findAll();
        // Matching of the trigger name ignores case, e.g. "certificate requested" selects
        // "Certificate Requested" workflows.
        return workflows.stream().filter(w -> w.getOnAction().equalsIgnoreCase(onAction)).collect(Collectors.toList());
    }

    /**
     * Runs a command that has been configured in a workflow. Returns a boolean true if the command returned an exit
     * code of 0.
     *
     * @param command the command to run
     * @param w the calling workflow
     * @return a boolean containing the command successful or not
     */
    private boolean runCommand(String command, Workflow w) {
        KLogger.Write("Workflow '"+w.getName()+"'. Running command: '"+command+"'", KLogger.LOG_LEVEL_DEBUG);
        try {
            // No shell is involved. The string is cut at each single space and every piece becomes
            // one argument, e.g. "script.sh a b" gives ["script.sh","a","b"]. Pipes, redirections
            // and quotes are passed through literally.
            String[] commands = command.split(" ");
            ProcessBuilder builder = new ProcessBuilder(commands);
            // This merges stderr into stdout so the single read loop drains both streams.
            // Otherwise a child writing heavily to stderr could block on a full pipe.
            builder.redirectErrorStream(true);
            Process p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Output is read to end-of-stream before waiting. If it were not drained, the child
            // could block on a full output pipe and waitFor would never return.
            while (true) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                KLogger.Write("Workflow '"+w.getName()+"'. Command output: '"+line+"'", KLogger.LOG_LEVEL_DEBUG);
            }
            // exitValue throws if the process is still running, so this wait must come first.
            p.waitFor();
            int exitStatus = p.exitValue();
            KLogger.Write("Workflow '"+w.getName()+"'. Exit Code: "+exitStatus, KLogger.LOG_LEVEL_DEBUG);

            return (exitStatus == 0);

        } catch (Exception e) {
            KLogger.Write("Workflow '"+w.getName()+"'. There was an error while running the command. Error: "+e.getMessage(), KLogger.LOG_LEVEL_DEBUG);
            return false;
        }
    }

    /**
     * Creates an approval object that will need to be reviewed by somebody in the system before the requested
     * operation will carry out.
     *
     * @param w the workflow that triggered the approval
     * @param requestData the certificate request data supplied by the user
     * @param revokeData the certificate revocation data supplied by the user
     * @param cert the certificate to revoke (if a revoke op)
     * @return the raised approval request
     */
    private ApprovalRequest createRequestApproval(Workflow w, CertificateRequestApi requestData, RevokeCertificateApi revokeData, CertManCertificate cert) throws CertManException {
        ApprovalRequest ap = new ApprovalRequest();
        ap.setWorkflowId(w.getId());
        ap.setWorkflowName(w.getName());
        ap.setOnAction(w.getOnAction());
        ap.setApprovalFromType(w.getApprovalFromType());
        // Every new approval starts in the awaiting state, whatever the workflow's settings.
        ap.setApprovedStatus(ApprovalRequest.STATUS_AWAITING_APPROVAL);
        ap.setApproveTeamIds(w.getApproveTeamIds());
        ap.setApproveUserIds(w.getApproveUserIds());
        ap.setTimeRaised(new Date());
        // The requester is taken from the current security context when the approval is raised.
        ap.setRequestingUserName(UserUtils.GetLoggedInUsername());

        // Any other onAction value gets only the common fields set above.
        switch (w.getOnAction().toLowerCase(Locale.ROOT)) {
            case "certificate requested" -> ap = getCertRequestApprovalData(ap, requestData);
            case "certificate revocation requested" -> {
                // Only one active revocation approval may exist per certificate. A second request
                // is rejected before anything is stored.
                List<ApprovalRequest> requests = approvalService.getActiveRevokeApprovalForCert(cert);
                if (requests.isEmpty()) {
                    ap = getCertRevokeApprovalData(ap, revokeData, cert);
                } else {
                    throw new CertManException("A request to revoke this certificate has already been made and is awaiting approval");
                }
            }
        }
        // The ID read by processWorkflow comes from the approval returned here.
        return approvalService.addApproval(ap);
    }

    /**
     * Populates the approval with certificate revocation data supplied in the request
     *
     * @param ap the approval to populate
     * @param revokeData the certificate revocation data supplied by the user
     * @param cert the cert to revoke
     * @return the approval object
     */
    private ApprovalRequest getCertRevokeApprovalData(ApprovalRequest ap, RevokeCertificateApi revokeData, CertManCertificate cert) throws CertManException {
        ap.setRequestedIssuerName(revokeData.getCaName());
        ap.setRequestedDn(cert.getSubjectDn());
        ap.setRevokeRequestData(revokeData);
        ap.setCertToRevoke(cert);
        return ap;
    }

    /**
     * Populates the approval with certificate request data supplied in the request
     *
     * @param ap the approval to populate
     * @param requestData the certificate request data supplied by the user
     * @return the approval object
     */
    private ApprovalRequest getCertRequestApprovalData(ApprovalRequest ap, CertificateRequestApi requestData) throws CertManException {
        // When no CSR is supplied the certificate will be generated later, so the P12 password must be
        // stored with the request. It is encrypted and overwrites the original value... i.e. encrypt at rest
        if (DataUtils.StrIsEmpty(requestData.getCsr())) {
            try {
                // This overwrites the password in the caller's requestData object, so after this
                // call it holds the encrypted value. The same object is stored as the approval's
                // request data.
                requestData.setP12Password(Crypto.EncryptPassword(requestData.getP12Password()));
            } catch (Exception e) {
                KLogger.Write("Whilst creating an approval for a certificate request there was an error when attempting to encrypt the P12 password supplied by the user. Possible causese are that the master password may not be set correctly, there was an error generating the AES encryption key or some other crypto error. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
                throw new CertManException("There was an error processing the approval. Contact an administrator who can examine the system logs for this time period.");
            }
            ap.setRequestFromCsr(false);
            ap.setCsrGeneratorName(requestData.getCsrGeneratorName());
            ap.setRequestedDn(requestData.getDn());
        } else {
            ap.setRequestFromCsr(true);
            // With a CSR, the approval shows the DN read from the CSR rather than requestData's DN
            // field.
            ap.setRequestedDn(CertUtils.DnFromCsr(requestData.getCsr()));
        }

        ap.setRequestedIssuerName(requestData.getCaName());
        ap.setRequestData(requestData);

        return ap;
    }

    /**
     * Inspects a given workflow and ensures that it matches the criteria for execution. A workflow will
     * run if:
     * <ol>
     *     <li>The workflow is enabled</li>
     *     <li>If conditions matching the DN in the workflow are met</li>
     *     <li>If conditions matching the Team IDs of the requesting user are met</li>
     *     <li>If conditions matching the requesting user are met</li>
     *     <li>If conditions matching the Issuer ID the certificate request is from are met</li>
     * </ol>
     *
     * @param w the workflow
     * @param requestData the certificate requst data supplied by the user
     * @param cert the certificate to revoke, null for a certificate request
     * @return whether the workflow matches the criteria or not
     */
    private boolean matchesCriteria(Workflow w, CertificateRequestApi requestData, CertManCertificate cert) {
        // check workflow is enabled
        if (w.getEnabled() == null || w.getEnabled() == false) {
            return false;
        }

        // A revocation is matched on the certificate being revoked, a CSR request on the CSR's
        // subject DN, as its approval shows.
        String dn = cert != null ? cert.getSubjectDn()
                : DataUtils.StrIsEmpty(requestData.getCsr()) ? requestData.getDn() : CertUtils.DnFromCsr(requestData.getCsr());
        String issuerId = cert != null ? cert.getIssuerId() : requestData.getIssuerId();

        // if the workflow has been set to run on a DN matching a particular pattern, inspect the DN
        // in the request and check it matches the supplied pattern
        boolean dnMatches = false;
        if (!DataUtils.StrIsEmpty(w.getWhereDnMatchesRegEx())) {
            // String.matches needs the whole DN to match the pattern, not just part of it. For
            // example, "CN=test" does not match "CN=test,O=Org", but "CN=test.*" does.
            if (dn.matches(w.getWhereDnMatchesRegEx())) {
                dnMatches = true;
            }
        } else {
            dnMatches = true;
        }

        // If the workflow has been set to run only for requestors in particular teams, check to ensure
        // that the requesting user is part of at least one of the teams listed in the workflow
        boolean teamMatches = false;
        // A null or empty list means no team restriction. Sharing any one listed team with the
        // requesting user is enough.
        if (w.getWhereTeamIds() != null && w.getWhereTeamIds().length != 0) {
            String username = UserUtils.GetLoggedInUsername();
            List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(username);
            for (String teamId : w.getWhereTeamIds()) {
                // if the team to check against exists in the list retrieved
                if (usersTeams.stream().anyMatch(t -> t.getId().equals(teamId))) {
                    teamMatches = true;
                }
            }
        } else {
            teamMatches = true;
        }

        // If the workflow has been set to run only for requestors matching a list of particular users, check
        // to ensure that the requesting user matches one of the users listed
        boolean userMatches = false;
        if (w.getWhereUserIds() != null && w.getWhereUserIds().length != 0) {
            String username = UserUtils.GetLoggedInUsername();
            Optional<CertManUser> userOpt = userService.findByUsername(username);
            // Workflow entries hold user IDs, not usernames, so the logged-in username is resolved
            // first. A username with no stored user never matches.
            if (userOpt.isPresent() && Arrays.asList(w.getWhereUserIds()).contains(userOpt.get().getId())) {
                userMatches = true;
            }
        } else {
            userMatches = true;
        }

        // If the workflow has been set to trigger for any certificate requests from particular issuers,
        // check to ensure the requested certificate is from one of the listed issuers
        boolean issuerMatches = false;
        if (w.getWhereIssuerIds() != null && w.getWhereIssuerIds().length != 0) {
            // Issuer IDs are compared exactly.
            if (Arrays.asList(w.getWhereIssuerIds()).contains(issuerId)) {
                issuerMatches = true;
            }
        } else {
            issuerMatches = true;
        }

        // All four conditions must hold. Each one that has no configured restriction counts as
        // met.
        return dnMatches && teamMatches && issuerMatches && userMatches;
    }

    /**
     * Retrieves all workflows that have the specified action as a trigger i.e. 'Certificate Requested' and then
     * executes the workflow if it matches the criteria for running.
     *
     * @param onAction represents the event action, i.e. Certificate Requested, Certificate Revocation Requested etc.
     * @param requestData a CertificateRequestApi object containing all of the request information supplied by the user
     *                    when requesting a new certificate. This isn't used in terms of being processed by the
     *                    workflow but is available for decision purposes
     * @param revokeData a RevokeCertificateApi object containing all of the revocation information supplied by the user
     *                    when performing a certificate revocation operation. This isn't used in terms of being processed by the
     *                    workflow but is available for decision purposes
     * @throws AwaitingApprovalException an exception that can be thrown if a workflow chooses to delay the certificate
     *                         request and create an approval that needs human intervention.
     */
    public void processWorkflow(String onAction, CertificateRequestApi requestData, RevokeCertificateApi revokeData, CertManCertificate cert) throws AwaitingApprovalException, CertManException {
        List<Workflow> workflows = getAllWorkflowsOnAction(onAction);
        for (Workflow w : workflows) {
            // Workflows run in the order the repository returns them. Earlier "Run Command"
            // workflows have already executed by the time an approval is raised.
            if (matchesCriteria(w, requestData, cert)) {
                switch (w.getDoAction()) {
                    case "Send Email" -> {
                    }
                    // The command's result is only logged. A failing command neither stops later
                    // workflows nor blocks the operation.
                    case "Run Command" -> runCommand(w.getCommand(), w);
                    case "Call Custom Class" -> {
                    }
                    case "Obtain Approval" -> {
                        ApprovalRequest req = createRequestApproval(w, requestData, revokeData, cert);
                        // Throwing here ends the loop, so workflows listed after the first
                        // matching "Obtain Approval" workflow are not run for this action. The
                        // caller gets the workflow name and the stored approval ID and must hold
                        // the operation until approval.
                        throw new AwaitingApprovalException(w.getName(), req.getId());
                    }
                }
            }
        }
    }

    /**
     * Adds a Workflow to the system. This method runs validation before adding.
     *
     * @param workflow the workflow
     * @return the added workflow
     */
    public Workflow addWorkflow(Workflow workflow) {
        // validateData also fills in defaults for the enabled and custom-decision flags before the
        // insert.
        return workflowRepo.insert(validateData(workflow, false));
    }

    /**
     * Deletes the workflow with the given ID
     *
     * @param id the ID
     */
    public void deleteWorkflow(String id) {
        Optional<Workflow> w = workflowRepo.findById(id);
        if (w.isPresent()) {
            // The existence check comes first so that an unknown ID is reported as 422 instead of
            // being ignored.
            workflowRepo.deleteById(id);
        } else {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A Workflow with ID " + id + " was not found");
        }
    }

    /**
     * Updates the existing Workflow in the database with the copies of those properties from the
     * supplied new workflow that are NOT NULL.
     *
     * @param id the ID of the workflow to update
     * @param newWorkflow the new workflow settings supplied by the user
     * @return the updated workflow
     */
    public Workflow updateWorkflow(String id, Workflow newWorkflow) {
        Optional<Workflow> w = workflowRepo.findById(id);
        if (w.isPresent()) {
            Workflow currentSettings = w.get();
            DataUtils.CopyNonNullProperties(newWorkflow, currentSettings);
            if (newWorkflow.getDescription() != null) {
                currentSettings.setDescription(newWorkflow.getDescription());
            }
            if (newWorkflow.getWhereDnMatchesRegEx() != null) {
                currentSettings.setWhereDnMatchesRegEx(newWorkflow.getWhereDnMatchesRegEx());
            }
            // Validation runs on the merged result, so required fields already stored need not be
            // resent. If it throws, nothing is saved.
            validateData(currentSettings, true);
            return workflowRepo.save(currentSettings);
        } else {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A Workflow with ID " + id + " was not found");
        }
    }

    /**
     * Validates the given Workflow, ensuring that mandatory fields are supplied and non-null and logical
     * decisions are taken.
     *
     * @param workflow the workflow to validate
     * @param update whether it be an Update operation or Add
     * @return the workflow when the data is valid
     */
    private Workflow validateData(Workflow workflow, boolean update) {
        if (workflow.getName() == null || workflow.getName().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "name cannot be empty.");
        }
        // check workflow doesn't already exist
        int nameCount = 0;
        for (Workflow w : getAllWorkflows()) {
            if (w.getName().compareTo(workflow.getName()) == 0) {
                nameCount++;
            }
        }
        // On add, any stored workflow with the same name rejects the request. On update, the
        // stored copy of the workflow being updated is counted too, so one match is accepted and
        // only a second is rejected. For example, adding "Approve" when one "Approve" exists
        // fails, while updating that "Approve" (count 1) passes.
        if (nameCount > 0 && (!update || (update && nameCount > 1))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A workflow with the name '" + workflow.getName() + "' already exists");
        }

        // Missing flags default to false, so a new workflow stays disabled until it is explicitly
        // enabled.
        if (workflow.getEnabled() == null) {
            workflow.setEnabled(false);
        }

        if (workflow.getUseCustomDecisionClass() == null) {
            workflow.setUseCustomDecisionClass(false);
        }

        if (workflow.getDoAction() == null || workflow.getDoAction().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "doAction cannot be empty.");
        }

        if (workflow.getOnAction() == null || workflow.getOnAction().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "onAction cannot be empty.");
        }

        // This check relies on the default above so that the unboxing never meets null.
        if (workflow.getUseCustomDecisionClass() &&
                (workflow.getCustomDecisionClass() == null || workflow.getCustomDecisionClass().isEmpty())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The option to use a custom decision class was specified but 'Custom Decision Class' has not been set");
        }

        switch (workflow.getDoAction()) {
            case "Send Email" -> {
                if (workflow.getEmailAddresses() == null || workflow.getEmailAddresses().length == 0) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The Send Email action was specified but 'Email Addresses' has not been set");
                }
            }
            case "Run Command" -> {
                if (workflow.getCommand() == null || workflow.getCommand().isEmpty()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The Run Command action was specified but the 'Command' to run was empty");
                }
            }
            case "Call Custom Class" -> {
                if (workflow.getCustomActionClass() == null || workflow.getCustomActionClass().isEmpty()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The Call Custom Class option was specified but 'Custom Class' has not been set");
                }
            }
            case "Obtain Approval" -> {
                if (workflow.getApprovalFromType() == null || workflow.getApprovalFromType().isEmpty()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The Obtain Approval option was specified but the 'Approval From Type' has not been set");
                }
                // Approval types are compared ignoring case. Types other than User and Team pass
                // without a list check.
                if (workflow.getApprovalFromType().compareToIgnoreCase("User") == 0 && (workflow.getApproveUserIds() == null || workflow.getApproveUserIds().length == 0)) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The Approval from User option was specified but 'Approve Users' have not been set");
                }
                if (workflow.getApprovalFromType().compareToIgnoreCase("Team") == 0 && (workflow.getApproveTeamIds() == null || workflow.getApproveTeamIds().length == 0)) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The Approval from Team option was specified but 'Approve Teams' have not been set");
                }

            }
        }

        return workflow;
    }
}
