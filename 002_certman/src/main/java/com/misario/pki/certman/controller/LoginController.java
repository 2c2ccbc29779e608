/*
 * Two POST endpoints at the application root that pass credentials to MongoUserDetailsService and
 * return its ResponseEntity unchanged. Each call also passes the caller's remote address from the
 * servlet request.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.users.api.UserAuthRequestApi;
import com.misario.pki.certman.model.users.api.UserChangePasswordApi;
import com.misario.pki.certman.service.MongoUserDetailsService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
public class LoginController {

  @Autowired
  private MongoUserDetailsService userService;

  @Operation(summary = "Login to the API", hidden=false)
  @PostMapping("/login")
  public ResponseEntity login(@RequestBody UserAuthRequestApi logonDetails, HttpServletRequest request) {
    // getRemoteAddr gives the address of the immediate peer. The trailing false and empty-string
    // arguments are fixed for this endpoint.
    return userService.login(logonDetails.getUsername(), logonDetails.getPassword(), request.getRemoteAddr(), false,"");
  }

  @Operation(summary = "Change password", hidden=false)
  @PostMapping("/changepassword")
  public ResponseEntity changePassword(@RequestBody UserChangePasswordApi changePasswordDetails, HttpServletRequest request) {
    // The username comes from the request body together with the old and new passwords, not from
    // any existing session.
    return userService.changePassword(changePasswordDetails.getUsername(),
                                         changePasswordDetails.getOldPassword(),
                                         changePasswordDetails.getNewPassword(),
                                         request.getRemoteAddr());
  }

}
