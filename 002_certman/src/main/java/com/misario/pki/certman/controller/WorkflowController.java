/*
 * Exposes create, read, update and delete endpoints for Workflow records under /admin/workflow.
 * Each handler passes its path ID and request body straight to WorkflowService and returns its
 * result unchanged. This controller does no validation, not-found handling or error mapping of its
 * own, so any such behaviour, including the HTTP status for an unknown ID, depends on
 * WorkflowService and Spring's default exception handling.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.service.WorkflowService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/workflow")
public class WorkflowController
{
    @Autowired
    WorkflowService workflowService;

    @Operation(summary= "Get all Workflows", hidden = false)
    @GetMapping("")
    public List<Workflow> getAllWorkflows()
    {
        return workflowService.getAllWorkflows();
    }

    @Operation(summary= "Get a specific Workflow", hidden = false)
    @GetMapping("/{id}")
    public Workflow getWorkflow(@PathVariable("id") String id)
    {
        // The service's result is returned as it is; a missing workflow is not turned into a 404
        // here.
        return workflowService.getWorkflow(id);
    }

    @Operation(summary= "Add a Workflow", hidden = false)
    @PostMapping("/add")
    public Workflow addWorkflow(@RequestBody Workflow workflow)
    {
        return workflowService.addWorkflow(workflow);
    }

    @Operation(summary= "Update a Workflow", hidden = false)
    @PatchMapping("/{id}/update")
    public Workflow updateWorkflow(@PathVariable("id") String id, @RequestBody Workflow workflow) 
    {
        // The path ID and the body go to the service separately, and this method does not check
        // that they match.
        return workflowService.updateWorkflow(id, workflow);
    }

    @Operation(summary= "Delete a Workflow", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteWorkflow(@PathVariable("id") String id)
    {
       workflowService.deleteWorkflow(id);
    }
}
