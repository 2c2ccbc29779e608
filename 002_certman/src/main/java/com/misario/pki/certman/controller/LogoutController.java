/*
 * Ends sessions for the logged-in user through two GET endpoints, handing both the work and the
 * HTTP response to the user service. The single-session route gets the request's token from the
 * JWT provider and passes it along with the username. The everywhere route passes only the
 * username.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.utils.UserUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for logouts
 */
@RestController
@RequestMapping("")
public class LogoutController
{
    @Autowired
    private MongoUserDetailsService userService;

    @Autowired
    private JwtTokenProvider jwtTokenProvider;

    /**
     * Logout of this session given
     *
     * @param request
     *      The HttpServletRequest
     *
     * @return the ResponseEntity
     */
    @GetMapping("/logouthere")
    public ResponseEntity logout(HttpServletRequest request)
    {
        // The token picks which of the user's sessions ends, so it has to come from this same
        // request.
        String token = jwtTokenProvider.resolveToken(request);
        return userService.logoutSession(token, UserUtils.GetLoggedInUsername());
    }

    /**
     * Logout of all sessions
     *
     * @param request
     *      The HttpServletRequest
     *
     * @return the ResponseEntity
     */
    @GetMapping("/logouteverywhere")
    public ResponseEntity logoutEverywhere(HttpServletRequest request)
    {
        // No token is read here because all of the user's sessions are targeted.
        return userService.logoutEverywhere(UserUtils.GetLoggedInUsername());
    }
}
