/*
 * Declares the agents REST endpoint: a PATCH to /agents/register, hidden from the OpenAPI docs,
 * whose CaAgent argument Spring binds from request parameters since it lacks @RequestBody.
 */
package com.misario.pki.certman.controller.agents;

import com.misario.pki.certman.model.agent.CaAgent;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agents")
public class AdcsAgentController {

    private void checkIsAgent(){};

    @Operation(summary = "Approves an agent for use", hidden = true)
    @PatchMapping("/register")
    public void register(CaAgent adcsAgent){}

}
