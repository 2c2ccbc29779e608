/*
 * Admin REST endpoints under /admin/agents that list CA agents, approve or deny one by setting its
 * approved flag, or delete it, all through AgentsRepository. Approve and deny share setApprove,
 * and each change is written to the log with the agent's FQDN.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.agent.CaAgent;
import com.misario.pki.certman.repositories.AgentsRepository;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value="/admin/agents")
public class AgentController {

    @Autowired
    AgentsRepository m_agentRepository;

    /**
     * Hidden from the API documentation; returns every stored agent with no filtering.
     */
    @Operation(summary = "Returns all agents", hidden=true)
    @GetMapping("")
    public List<CaAgent> getAllAgents( ) {
        return m_agentRepository.findAll();
    }

    /**
     * An unknown ID gives 404 before anything is saved. The log line uses the entity returned by
     * save, and its wording depends on whether the agent was approved or denied.
     */
    private void setApprove(String id, boolean approve) {
        Optional<CaAgent> agent = m_agentRepository.findById(id);
        if (!agent.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no agent with ID " + id);
        }
        agent.get().setApproved(approve);
        CaAgent a = m_agentRepository.save(agent.get());

        KLogger.Write("Agent " + a.getFqdn() + " was " + ((approve) ? "approved for use" : "denied. It will no longer be able to process requests"), KLogger.LOG_LEVEL_INFO);

    }

    @Operation(summary = "Approves an agent for use")
    @PatchMapping("/approve/{id}")
    public void approveAgent(
            @Parameter(description = "The ID of the agent to approve", required = true)
            @PathVariable(value = "id") String id) {
        this.setApprove(id, true);
    }

    @Operation(summary = "Denies an agent. No requests can be sent to an denied agent")
    @PatchMapping("/deny/{id}")
    public void denyAgent(
            @Parameter(description = "The ID of the agent to deny", required = true)
            @PathVariable(value = "id") String id) {
        this.setApprove(id, false);
    }

    @Operation(summary = "Deletes the agent. The agent will re-connect (not-approved) but will reset", hidden=true)
    @DeleteMapping("/{id}")
    public void deleteAgent(
            @Parameter(description = "The ID of the agent to delete", required = true)
            @PathVariable(value = "id") String id) {
        // The agent is looked up before deletion both to return 404 for an unknown ID and to keep
        // its FQDN for the log line after the record is gone.
        Optional<CaAgent> agent = m_agentRepository.findById(id);
        if (!agent.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no agent with ID " + id);
        }

        m_agentRepository.deleteById(id);
        KLogger.Write("Agent " + agent.get().getFqdn() + " with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);

    }
}
