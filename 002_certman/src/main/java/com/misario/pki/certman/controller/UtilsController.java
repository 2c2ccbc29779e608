/*
 * Offers stateless certificate helpers under /utils: two endpoints build a PKCS#7 from PEM
 * certificates, and one parses a single PEM certificate into a CertManCertificate. Every endpoint
 * passes its input to CertUtils or the CertManCertificate constructor. Any exception is returned
 * as a 422 whose reason is the exception message, so parse errors reach the client directly.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.utils.CertApi;
import com.misario.pki.certman.model.utils.CertListApi;
import com.misario.pki.certman.model.utils.P7ResponseApi;
import com.misario.pki.certman.utils.CertUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/utils")
public class UtilsController
{
    @Operation(summary= "Given a list of PEM certificates return a PKCS#7", hidden = false)
    @PostMapping("/p7fromcerts")
    public P7ResponseApi getP7FromCerts(@RequestBody CertListApi certList)
    {
        try
        {
            return new P7ResponseApi(CertUtils.GetP7FromCerts(certList.getCerts()));
        }
        catch(Exception e)
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    @Operation(summary= "Given a list of PEM certificates return a PKCS#7", hidden = false)
    @PostMapping("/p7fromcertlist")
    public P7ResponseApi getP7FromCertList(@RequestBody List<String> certList)
    {
        try
        {
            // Converts the list to the String array that GetP7FromCerts takes; toArray with a
            // zero-length array allocates one of the right size.
            return new P7ResponseApi(CertUtils.GetP7FromCerts(certList.toArray(new String[0])));
        }
        catch(Exception e)
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    @Operation(summary= "Given a PEM certificate return its parsed details", hidden = false)
    @PostMapping("/parsepemcert")
    public CertManCertificate getCertmanFromPem(@RequestBody CertApi certList)
    {
        try
        {
            // Parsing happens in the constructor, so a malformed PEM fails here and is reported as
            // 422.
            return new CertManCertificate(certList.getCert());
        }
        catch(Exception e)
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }
}
