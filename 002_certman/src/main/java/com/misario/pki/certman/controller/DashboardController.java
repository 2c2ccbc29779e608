/*
 * Returns the dashboard summary under /dashboard as a list of widgets built by DashboardService,
 * with no parameters and no processing in the controller.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.dashboard.DashboardWidget;
import com.misario.pki.certman.service.DashboardService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dashboard")
public class DashboardController {

    @Autowired
    DashboardService dashboardService;


    @Operation(summary = "Get summary", hidden = false)
    @GetMapping(value = "")
    public List<DashboardWidget> getSummary() {
        // The widget list comes back exactly as the service builds it, so the dashboard's contents
        // are decided there.
        return dashboardService.getSummary();
    }

}
