/*
 * Servlet filter that answers any request path ending in "/" with a 308 redirect to the same path
 * without that slash, and passes every other request down the chain.
 */
package com.misario.pki.certman.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Spring 6 no longer matches "/x/" to "/x", so such a request is redirected to the path without
 * the slash, query kept. 308 keeps the method and body. The context root itself is left alone.
 */
public class TrailingSlashRedirectFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String uri = request.getRequestURI();
        // The context root is compared with its trailing slash. With context "/app", a request for
        // "/app/" goes on, while "/app/certs/" with query "x=1" is redirected to "/app/certs?x=1".
        // With an empty context path, only "/" goes on.
        if (!uri.endsWith("/") || uri.equals(request.getContextPath() + "/")) {
            chain.doFilter(request, response);
            return;
        }
        String query = request.getQueryString();
        response.setStatus(HttpStatus.PERMANENT_REDIRECT.value());
        // Only one slash is removed per response, so "/x//" is sent to "/x/", and the follow-up
        // request is redirected again to "/x". The chain is not called here, so no handler runs
        // for the slashed path.
        response.setHeader(HttpHeaders.LOCATION, uri.substring(0, uri.length() - 1) + (query == null ? "" : "?" + query));
    }
}
