/*
 * Stores named DN restriction rules through DnRestrictionsRepository and checks a certificate
 * signing request against one of them. The CRUD methods report a missing ID or a clashing name as
 * a ResponseStatusException carrying an HTTP status. checkCsrAgainstDnRestrictions looks up the
 * rule and parses the CSR's subject DN. It fetches the SANs only when a domain rule needs them,
 * then runs the OU, country, organisation, wildcard and allowed-domain checks in that order. The
 * first failing check throws and stops the rest. Every boolean flag of the rule is read through
 * FalseIfNull, so null means off.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.rules.DnRestriction;
import com.misario.pki.certman.repositories.DnRestrictionsRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.server.ResponseStatusException;

@Service
public class DnRestrictionsService {

    @Autowired
    private DnRestrictionsRepository dnRestrictionsRepository;


    public List<DnRestriction> getAllDnRestrictions() {
        return dnRestrictionsRepository.findAll();
    }


    public DnRestriction getDnRestriction(@PathVariable("id") String id) {
        Optional<DnRestriction> dnRestrictions = dnRestrictionsRepository.findById(id);

        if (!dnRestrictions.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There are no DN restrictions with ID " + id);
        }

        return dnRestrictions.get();
    }


    /**
     * Only these five switches are defaulted. allowSubDomainsDnsDomains is left as sent and is
     * read through FalseIfNull when it is checked.
     */
    private DnRestriction defaultNulls(DnRestriction d) {
        d.setRestrictDnsDomains(DataUtils.FalseIfNull(d.getRestrictDnsDomains()));
        d.setRestrictCountries(DataUtils.FalseIfNull(d.getRestrictCountries()));
        d.setDenyOrgUnits(DataUtils.FalseIfNull(d.getDenyOrgUnits()));
        d.setDenyWildcardDnsDomains(DataUtils.FalseIfNull(d.getDenyWildcardDnsDomains()));
        d.setRestrictOrganisations(DataUtils.FalseIfNull(d.getRestrictOrganisations()));
        return d;
    }


    public DnRestriction addNewDnRestriction(@RequestBody DnRestriction dnRestriction) {

        // Check the name is not used
        Optional<DnRestriction> existingDnRestrict = dnRestrictionsRepository.findByName(dnRestriction.getName());
        // A name already in use gives 409 before anything is written.
        if (existingDnRestrict.isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "There is a current DN restriction with name " + dnRestriction.getName() + ". Please choose a unique name");
        }

        // Return the insert, which creates the ID
        dnRestriction = defaultNulls(dnRestriction);
        // The returned entity carries the ID assigned by the repository insert.
        DnRestriction newDnRestriction = dnRestrictionsRepository.insert(dnRestriction);

        KLogger.Write("DN Restriction '" + dnRestriction.getName() + "' with ID " + dnRestriction.getId() + " was added", KLogger.LOG_LEVEL_INFO);

        return newDnRestriction;
    }


    public DnRestriction updateDnRestriction(@PathVariable("id") String id, @RequestBody DnRestriction dnRestrictionWithUpdates) {

        // Does the provided restriction exist?
        Optional<DnRestriction> restriction = dnRestrictionsRepository.findById(id);
        if (restriction.isPresent()) {

            // The update's fields are merged by DataUtils.CopyNonNullProperties onto the stored
            // record before saving. A missing ID gives 422 here, unlike the 404 from get and
            // delete.
            DnRestriction currentSettings = restriction.get();

            // Copy new restrictions over old
            DataUtils.CopyNonNullProperties(dnRestrictionWithUpdates, currentSettings);

            // Save
            currentSettings = dnRestrictionsRepository.save(currentSettings);

            KLogger.Write("DN Restriction '" + currentSettings.getName() + "' with ID " + id + " was updated", KLogger.LOG_LEVEL_INFO);

            return currentSettings;
        }

        else {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "An DN Restriction with ID " + id + " was not found");
        }
    }


    public void deleteDnRestriction(@PathVariable("id") String id) {

        // Check that the ID is present
        Optional<DnRestriction> dbRestriction = dnRestrictionsRepository.findById(id);
        // Looked up first, so a missing ID gives 404 and the name is still available for the log
        // line after deletion.
        if (!dbRestriction.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no DN Restriction with ID " + id);
        }

        // Delete
        dnRestrictionsRepository.deleteById(id);

        KLogger.Write("DN Restriction '" + dbRestriction.get().getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
    }


    public void checkCsrAgainstDnRestrictions(String id, String csr) throws Exception {

        // If required values are null, assume no check to be performed
        if (id == null || csr == null)
            return;


        // Get the DN restriction
        String errorMessage;
        DnRestriction dnr;
        // Any failure to load the rule, including the 404 from getDnRestriction, ends the check
        // with the CSR accepted.
        try {
            dnr = getDnRestriction(id);
            errorMessage = "Requested DN was rejected due to the rules applied by a DN Restriction. ";
        } catch (Exception e) {
            // If we dont have any DN restrictions, no need to check the CSR
            return;
        }


        // Get the X500 DN from CSR
        try {
            X500Name dn = CertUtils.GetX500DnFromCsr(csr);
            // A null DN is turned into an exception, so it takes the same prefixed error path as
            // rule failures.
            if (dn == null)
                throw new Exception("Unable to parse CSR data. CSR data is invalid or corrupt.");

            // Get any SANs from the CSR
            List<String> sansFromCsr = getSansFromCsr(dnr, csr);

            // Check rules, exception if not passed
            checkDenyOu(dn, dnr);
            // The order decides which message the caller sees when several rules fail. Each check
            // returns silently unless its own flag is true.
            checkCountry(dn, dnr);
            checkOrg(dn, dnr);
            // The last argument, true, makes both checks examine the CN values as well as the
            // SANs.
            checkWildcards(dn, dnr, sansFromCsr, true);
            checkAllowedDomains(dn, dnr, sansFromCsr, true);

        } catch (Exception ex) {
            // Every failure leaves here as a plain Exception with the rejection prefix added to
            // its message. This includes the 422 ResponseStatusException thrown by checkOrg and
            // checkCountry.
            throw new Exception(errorMessage + ex.getMessage());
        }
    }

    private List<String> getSansFromCsr(DnRestriction dnr, String csr) throws Exception {

        // Stays null when neither domain flag is set. checkWildcards and checkAllowedDomains read
        // the list only when one of those same flags is true, so they reach it only after it was
        // fetched here.
        List<String> sansFromCsr = null;

        // We potentially will need the SANs, so get here
        if (DataUtils.FalseIfNull(dnr.getRestrictDnsDomains()) || DataUtils.FalseIfNull(dnr.getDenyWildcardDnsDomains())) {

            // Get any SANs from the CSR
            try {
                sansFromCsr = CertUtils.GetSansFromCsr(csr);
            } catch (Exception e) {
                throw new Exception("Unable to process DN restrictions. " + e.getMessage());
            }
        }

        return sansFromCsr;
    }

    private void checkOrg(X500Name dn, DnRestriction dnr) throws Exception {

        // Allowed organisations
        if (DataUtils.FalseIfNull(dnr.getRestrictOrganisations())) {
            List<String> dnOrgs = null;
            try {
                dnOrgs = CertUtils.GetDnFields(dn, BCStyle.O);
            } catch (Exception e) {
                // Parse failures are reported as 422 here; checkCsrAgainstDnRestrictions rewraps
                // them with its own prefix.
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to process DN restrictions. " + e.getMessage());
            }

            // A DN with no O field passes. Otherwise the O values are tested by AllItemsInList
            // against the allowed organisations, and a negative result rejects the CSR.
            if (dnOrgs != null && dnOrgs.size() > 0 && !DataUtils.AllItemsInList(dnOrgs, Arrays.asList(dnr.getAllowedOrganisations()))) {
                throw new Exception("The requested DN contains organisations (O=) that are not in the allowed list of [" + DataUtils.StringArrToString(dnr.getAllowedOrganisations()) + "]");
            }
        }
    }

    private void checkCountry(X500Name dn, DnRestriction dnr) throws Exception {

        // Allowed countries
        if (DataUtils.FalseIfNull(dnr.getRestrictCountries())) {
            List<String> dnCountries = null;
            try {
                dnCountries = CertUtils.GetDnFields(dn, BCStyle.C);
            } catch (Exception e) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to process DN restrictions. " + e.getMessage());
            }

            // Same rule as checkOrg, applied to C values: a DN with no C field passes, and values
            // outside the allowed countries reject it.
            if (dnCountries != null && dnCountries.size() > 0 && !DataUtils.AllItemsInList(dnCountries, Arrays.asList(dnr.getAllowedCountries()))) {
                throw new Exception("The requested DN contains countries (C=) that are not in the allowed list of [" + DataUtils.StringArrToString(dnr.getAllowedCountries()) + "]");
            }
        }
    }

    private void checkDenyOu(X500Name dn, DnRestriction dnr) throws Exception {

        // Deny orgunits (OU)
        if (DataUtils.FalseIfNull(dnr.getDenyOrgUnits())) {
            RDN[] ous = dn.getRDNs(BCStyle.OU);
            // When the flag is set, any OU at all rejects the DN, whatever its value.
            if (ous != null && ous.length > 0) {
                throw new Exception("The requested DN contains an OU field. OU fields are not permitted");
            }
        }
    }

    private void checkWildcards(X500Name dn, DnRestriction dnr, List<String> sansFromCsr, boolean checkCn) throws Exception {

        // If we need to deny wildcard domains, check what was requested
        if (DataUtils.FalseIfNull(dnr.getDenyWildcardDnsDomains())) {

            // CN
            if (checkCn) {
                List<String> cns = null;
                try {
                    cns = CertUtils.GetDnFields(dn, BCStyle.CN);
                } catch (Exception e) {
                    throw new Exception("Unable to process DN restrictions. " + e.getMessage());
                }

                if (cns != null && cns.size() > 0) {
                    // A "*" anywhere in a CN value counts, so both *.example.com and
                    // a*b.example.com are rejected.
                    if (cns.stream().anyMatch(n -> n.contains("*"))) {
                        throw new Exception("The CN requested includes a wildcard domain. Wildcards are not permitted");
                    }
                }
            }

            // SAN
            if (sansFromCsr.stream().anyMatch(n -> n.contains("*"))) {
                // SAN entries are tested as whole strings, so a "*" in any SAN entry rejects the
                // request, not only in DNS ones.
                throw new Exception("The SANs requested include a wildcard domain. Wildcards are not permitted");
            }
        }
    }

    private void checkAllowedDomains(X500Name dn, DnRestriction dnr, List<String> sansFromCsr, boolean checkCn) throws Exception {

        // Restrict dns domains
        if (!DataUtils.FalseIfNull(dnr.getRestrictDnsDomains()))
            return;

        // Get common items
        String[] allowedDomains = dnr.getAllowedDnsDomains();
        // Sub-domain matching is off unless the flag is explicitly true.
        boolean allowSubDomains = DataUtils.FalseIfNull(dnr.getAllowSubDomainsDnsDomains());

        //CN
        if (checkCn) {
            checkCnDomains(dn, allowedDomains, allowSubDomains);
        }

        //SAN
        checkSanDomains(sansFromCsr, allowedDomains, allowSubDomains);
    }

    private void checkSanDomains(List<String> sansFromCsr, String[] allowedDomains, boolean allowSubDomains) throws Exception {

        // Only entries beginning with "DNS" are matched against the list; other SAN entries pass
        // this check untouched.
        for (String sanDomain : sansFromCsr) {
            if (sanDomain.startsWith("DNS")) {
                String finalSanDomain = sanDomain.replaceAll("DNS:", "").toLowerCase();

                boolean sanDnsPassed = false;
                // Scans every allowed domain without stopping at a match. An empty allowed list
                // therefore rejects every DNS SAN.
                for (String domain : allowedDomains) {
                    if (finalSanDomain.compareToIgnoreCase(domain) == 0) {
                        sanDnsPassed = true;
                    } else if (allowSubDomains) {
                        domain = domain.toLowerCase();
                        if (finalSanDomain.endsWith("." + domain)) {    // the "." stops e.g. madeupexample.com passing when example.com is allowed, while sub-domains such as www.example.com still pass
                            sanDnsPassed = true;
                        }
                    }
                }
                if (!sanDnsPassed) {
                    throw new Exception("The SANs requested include a domain that is not in the allowed list of [" + DataUtils.StringArrToString(allowedDomains) + "]" +
                            (allowSubDomains ? " nor is a sub-domain" : ""));
                }
            }
        }
    }

    private void checkCnDomains(X500Name dn, String[] allowedDomains, boolean allowSubDomains) throws Exception {

        List<String> cns = null;
        try {
            cns = CertUtils.GetDnFields(dn, BCStyle.CN);
        } catch (Exception e) {
            throw new Exception("Unable to process DN restrictions. " + e.getMessage());
        }
        if (cns == null || cns.size() == 0)
            return;  // CN is not a mandatory field so if CN not present, the check has to pass anyway

        for (String cn : cns) {

            boolean cnPassed = false;
            for (String domain : allowedDomains) {

                // The exact match ignores case, so Example.COM passes when example.com is allowed.
                if (cn.compareToIgnoreCase(domain) == 0) {
                    cnPassed = true;
                } else if (allowSubDomains) {
                    domain = domain.toLowerCase();
                    // Lowercasing cn changes only the loop variable. Later domains are then
                    // compared against the lowercased CN, which keeps the suffix test
                    // case-insensitive.
                    cn = cn.toLowerCase();
                    if (cn.endsWith("." + domain)) {
                        cnPassed = true;
                    }
                }
            }

            // Every CN value must match; one failing value rejects the request, and an empty
            // allowed list rejects any CN.
            if (!cnPassed) {
                throw new Exception("The CN requested includes a domain that is not in the allowed list of [" + DataUtils.StringArrToString(allowedDomains) + "]" +
                        (allowSubDomains ? " nor is a sub-domain" : ""));
            }
        }
    }
}
