/*
 * Authenticates each request from a JWT in its headers before the rest of the filter chain runs.
 * The provider resolves the token, checks its signature and expiry, and builds an Authentication.
 * Only a non-null result is placed in a fresh SecurityContext, so a request without valid
 * credentials still continues down the chain, just without one. Any exception ends the request
 * with a 401 JSON error body.
 */
package com.misario.pki.certman.security.auth;

import com.misario.pki.certman.utils.KLogger;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.lang.NonNull;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtTokenFilter extends OncePerRequestFilter {
    private final JwtTokenProvider jwtTokenProvider;

    public JwtTokenFilter(JwtTokenProvider jwtTokenProvider) {
        this.jwtTokenProvider = jwtTokenProvider;
    }

    @Override
    public void doFilterInternal(@NonNull HttpServletRequest req, @NonNull HttpServletResponse res,
                                    @NonNull FilterChain filterChain) throws IOException {

        try {
            String token = jwtTokenProvider.resolveToken(req);

            if (token != null && jwtTokenProvider.validateToken(token, req)) {
                Authentication auth = jwtTokenProvider.getAuthentication(token, req);
                if (auth != null) {
                    SecurityContext context = SecurityContextHolder.createEmptyContext();
                    context.setAuthentication(auth);
                    SecurityContextHolder.setContext(context);
                }
            }

            // This call sits inside the try, so exceptions thrown by later filters or controllers
            // are also turned into the 401 response below.
            filterChain.doFilter(req, res);
        } catch (Exception e) {

            // After an error the chain is not continued: the response is written and flushed here
            // instead.
            PrintWriter out = res.getWriter();
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");

            out.print("{ \"errorMessage\" :  \"There was an error. " + e.getMessage() + "\"}");
            KLogger.Write("An unexpected exception was thrown during the authentication process. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            out.flush();
        }
    }
}
