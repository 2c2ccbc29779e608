/*
 * Creates, updates and queries Microsoft CA records held in the CA repository. Template retrieval
 * works through a message store: a request record with status "not-started" and the CA's agent IDs
 * is saved, and the same record is then re-read by ID until its status becomes "completed" or
 * "failed" or a configured timeout passes. Both the request and its companion notification record
 * are deleted afterwards, whatever the outcome. Updates copy only the supplied fields onto the
 * stored CA, checking name uniqueness and referenced credentials and DN restrictions first.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftTemplates;
import com.misario.pki.certman.model.creds.CaCredential;
import com.misario.pki.certman.model.message.MicrosoftTemplateNotifyReqMsg;
import com.misario.pki.certman.model.message.MicrosoftTemplatesMsg;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.MsTemplateRepository;
import com.misario.pki.certman.repositories.MsTemplateReqNotifyRepository;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.KLogger;

import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring service whose five collaborators are field-injected; all request state lives in the
 * repositories, not in the instance.
 */
@Service
public class MicrosoftCaService
{
	@Autowired
	private CertAuthorityRepository caRepository;
	@Autowired
	private MsTemplateRepository templatesRepository;
	@Autowired
	private MsTemplateReqNotifyRepository templateRequestNotifyRepository;
	@Autowired
	private CaCredentialService credentialsService;
	@Autowired
	private CertificateService certificateService;
	
	public CertAuthority addNewCA(MicrosoftCA ca)
	{
		// A null or empty name is rejected with 400 before any repository access.
		if (ca.getCaName() == null || ca.getCaName().length() == 0)
		{
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA name field is required for a new CA");
		}

		// Name must be unique, check there is no CA with this name
		Optional<CertAuthority> existingCa = caRepository.findByCaName(ca.getCaName());
		// Uniqueness is checked by an exact name lookup; any match at all gives 409.
		if (existingCa.isPresent())
		{
			throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA with name " + ca.getCaName() + " already exists. Please choose a unique name");
		}

		// The type is forced to Microsoft whatever the caller sent.
		ca.setCaType(CaTypes.CA_MICROSOFT);
		// Each CA certificate is handed to the certificate service before the CA is inserted, so a
		// failure there leaves no CA record behind.
		for (String cert : ca.getCaCerts())
		{
			certificateService.addCaCertToRepo(ca, cert);
		}

		return caRepository.insert(ca);
	}
	
	/**
	 * Inserts the supplied CA only so getCaTemplates can find it by ID, then deletes it in the
	 * finally block on success or failure.
	 */
	public MicrosoftTemplates getCaTemplatesStandalone(MicrosoftCA ca)
	{
		MicrosoftCA msca = null;
		try
		{
			msca = caRepository.insert(ca);
			return getCaTemplates(ca.getId());
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// msca stays null only if the insert itself threw, so nothing is deleted in that case.
			if (msca != null)
			{
				caRepository.deleteById(msca.getId());
			}
		}
	}
	
	public MicrosoftTemplates getCaTemplates(String caId)
	{
		MicrosoftTemplatesMsg req = null;
		MicrosoftTemplateNotifyReqMsg notification = null;
		try
		{
			Optional<CertAuthority> ca = caRepository.findById(caId);		
			if (!ca.isPresent())
			{
				KLogger.Write("Attempted to request templates from CA with ID: " + caId + " but no CA with that ID could be found", KLogger.LOG_LEVEL_ERROR);
				throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No CA with ID " + caId + " was found");
			}
			
			CertAuthority certAuthority = ca.get();
			// A CA of another type is reported as 404, not 400.
			if (certAuthority.getCaType() != CaTypes.CA_MICROSOFT)
			{
				throw new ResponseStatusException(HttpStatus.NOT_FOUND, "The CA referenced is not a Microsoft CA");
			}		
			
			MicrosoftCA msCa = (MicrosoftCA)certAuthority;
			if (msCa.getMsConfig() == null || msCa.getMsConfig().length() == 0)
			{
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA requires that msConfig is set before a request for templates can be made. "
																+ "CA with ID " + caId + " does not have this information. "
																+ "Update the CA record and retry");
			}
		
			// The request record is saved before the notification. If a step throws, the variables
			// left null tell the finally block what was never created.
			req = addRequestMessage(msCa);
			notification = createNotification();		
			return getResponseMessage(req, notification);
		}
		catch (ResponseStatusException re)
		{
			// Status exceptions, including the 408 and 422 from polling, are rethrown unchanged so
			// their HTTP status survives.
			KLogger.Write(re.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw re;
		}
		catch (Exception e)
		{
			// Any other exception, such as an interrupted sleep, becomes 422 with its message
			// appended.
			KLogger.Write("A request was sent to the CA agent but there was a problem obtaining the response. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was a problem obtaining the templates from the CA agent. " + e.getMessage());
		}
		finally
		{
			// Cleanup runs on every path so request and notification records do not build up.
			if (req != null)
			{
				templatesRepository.deleteById(req.getId());
			}
			if (notification != null)
			{
				templateRequestNotifyRepository.deleteById(notification.getId());
			}
		}
	}
	
	/**
	 * Saves an empty notification record; here its ID is used only to delete it later.
	 */
	private MicrosoftTemplateNotifyReqMsg createNotification()
	{
		MicrosoftTemplateNotifyReqMsg notification = new MicrosoftTemplateNotifyReqMsg();
		templateRequestNotifyRepository.save(notification);
		return notification;
	}
	
	private MicrosoftTemplates getResponseMessage(MicrosoftTemplatesMsg req, MicrosoftTemplateNotifyReqMsg notification) throws Exception
	{
		// The elapsed time is the sum of the sleep intervals, not wall-clock time, so time spent
		// in repository lookups is not counted.
		long timeMilliSecs = 0;
		// Compared against the summed poll intervals.
		long responseTimeoutMilliSecs = CmSettings.GetCurrentVersion().getTemplateRequestTimeoutMilliSecs();
		long milliSecsToWait = CmSettings.GetCurrentVersion().getResponsePollIntervalMilliSecs();
		
		Optional<MicrosoftTemplatesMsg> templateResponse = null;
			
		// Poll for the agent's response until it completes, fails or the timeout is reached
		while (timeMilliSecs < responseTimeoutMilliSecs)
		{
			templateResponse = templatesRepository.findById(req.getId());
			// A missing record or any other status, such as "not-started", just waits for the next
			// poll.
			if (templateResponse != null && templateResponse.isPresent())
			{
				MicrosoftTemplatesMsg templateMsgData = templateResponse.get();
				String status = templateMsgData.getStatus();
				if (status.compareTo("completed") == 0)
				{
					KLogger.Write("Received template response from the agent in " + timeMilliSecs + " milliseconds", KLogger.LOG_LEVEL_DEBUG);
					MicrosoftTemplates t = new MicrosoftTemplates(templateMsgData.getCaId(), templateMsgData.getTemplates(), templateMsgData.getCaCertificates());
					KLogger.Write("Received templates (" + t.getTemplatesAsString() + ") from CA with ID: " + req.getCaId(), KLogger.LOG_LEVEL_DEBUG);
					return t;
				}
				else if (status.compareTo("failed") == 0)
				{
					// The agent's message is included in the 422. This exception passes through
					// getCaTemplates unchanged.
					throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The request to obtain the templates from the CA agent failed. Reason: " + templateMsgData.getMessage());
				}
			}			
			// Elapsed time is advanced before sleeping, so the loop never sleeps past the last
			// lookup's allowance.
			timeMilliSecs += milliSecsToWait;
			Thread.sleep(milliSecsToWait);		
		}
		throw new ResponseStatusException(HttpStatus.REQUEST_TIMEOUT, "The request to obtain the templates from the CA agent timed out");
	}
	
	/**
	 * Builds the request the agents pick up, stamped with the current time. The saved object's ID
	 * is what polling and cleanup rely on.
	 */
	private MicrosoftTemplatesMsg addRequestMessage(MicrosoftCA ca)
	{
		MicrosoftTemplatesMsg req = new MicrosoftTemplatesMsg();
		req.setCaId(ca.getId());
		req.setRequestTime(new Date());
		req.setStatus("not-started");
		req.setAgentIds(ca.getAgents());
		templatesRepository.save(req);
		
		return req;
	}
	
	/**
	 * Merges the supplied fields onto the stored CA. Strings and the certificate array count only
	 * when non-empty, while agents, permitted generator IDs and allowDnRequests count whenever
	 * non-null, so an empty list clears them.
	 */
	private MicrosoftCA updateChangedFields(MicrosoftCA caWithUpdates, MicrosoftCA caToUpdate)
	{
		if (caWithUpdates.getCaName() != null && !caWithUpdates.getCaName().isEmpty())
		{
			Optional<CertAuthority> existingCa = caRepository.findByCaName(caWithUpdates.getCaName());
			// A name clash counts only when the name belongs to a different CA ID, compared
			// case-insensitively, so keeping the current name is allowed.
			if (existingCa.isPresent() && existingCa.get().getId().compareToIgnoreCase(caToUpdate.getId()) != 0)
			{
				throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA with name " + caWithUpdates.getCaName() + " already exists. Please choose a unique name");
			}
			caToUpdate.setCaName(caWithUpdates.getCaName());
		}
		
		if (caWithUpdates.getMsConfig() != null && !caWithUpdates.getMsConfig().isEmpty())
		{
			caToUpdate.setMsConfig(caWithUpdates.getMsConfig());
		}
		
		if (caWithUpdates.getCredentialId() != null && !caWithUpdates.getCredentialId().isEmpty())
		{
			// The credential must exist before its ID is stored; otherwise 400.
			Optional<CaCredential> credential = credentialsService.findById(caWithUpdates.getCredentialId());
			if (!credential.isPresent())
			{
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The credential ID specified does not relate to a stored credential");
			}
			caToUpdate.setCredentialId(caWithUpdates.getCredentialId());
		}
		
		if (caWithUpdates.getCaCerts() != null && caWithUpdates.getCaCerts().length != 0)
		{
			caToUpdate.setCaCerts(caWithUpdates.getCaCerts());
		}
		
		if (caWithUpdates.getAgents() != null)
		{
			// set even if empty, only null is skipped
			caToUpdate.setAgents(caWithUpdates.getAgents());
		}
		
		if (caWithUpdates.getTemplate() != null && !caWithUpdates.getTemplate().isEmpty())
		{
			caToUpdate.setTemplate(caWithUpdates.getTemplate());
		}
		
		if (caWithUpdates.getDnRestrictionId() != null && !caWithUpdates.getDnRestrictionId().isEmpty())
		{
			// "0" skips the lookup. Any other ID is looked up through the certificate service
			// before being stored, and the returned value is discarded.
			if (caWithUpdates.getDnRestrictionId().compareTo("0") != 0)
			{
				certificateService.getDnRestriction(caWithUpdates.getDnRestrictionId());
			}			
			caToUpdate.setDnRestrictionId(caWithUpdates.getDnRestrictionId());
		}

		if (caWithUpdates.getAllowDnRequests() != null )
		{
			// even if false
			caToUpdate.setAllowDnRequests(caWithUpdates.getAllowDnRequests());
		}

		if (caWithUpdates.getPermittedCsrGeneratorIds() != null)
		{
			// set even if empty, only null is skipped
			caToUpdate.setPermittedCsrGeneratorIds(caWithUpdates.getPermittedCsrGeneratorIds());
		}

		return caToUpdate;
	}
	
	/**
	 * Loads the stored CA, merges the changes and saves it. A missing ID gives 404.
	 */
	public MicrosoftCA update(String id, MicrosoftCA caWithUpdates)
	{
		Optional<CertAuthority> currentCa = caRepository.findById(id);
		if (currentCa.isPresent())
		{
			// The cast assumes the stored record for this ID is a Microsoft CA.
			MicrosoftCA currentMsCa = (MicrosoftCA)currentCa.get();		
			MicrosoftCA updatedCa = updateChangedFields(caWithUpdates, currentMsCa);
			// Unlike the other fields, an absent or empty credential ID clears the stored one, so
			// callers must resend it on every update to keep it.
			if (caWithUpdates.getCredentialId() == null || caWithUpdates.getCredentialId().isEmpty())
			{
				updatedCa.setCredentialId(null);
			}
			return caRepository.save(updatedCa);
		}

		throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No CA with id " + id + " was found.  Unable to update");
	}
}
