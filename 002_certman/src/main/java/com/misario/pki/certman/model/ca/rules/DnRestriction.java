/*
 * Holds one named set of distinguished-name rules, saved in the dnrestrictions collection and
 * keyed by id. Each rule pairs a Boolean switch with an allow-list for DNS domains, organisations
 * or countries. Further flags cover sub-domains, wildcard DNS names and organisational units. The
 * class only stores these values and applies none of them. Every field sits behind a plain getter
 * and setter pair that does no checks.
 */
package com.misario.pki.certman.model.ca.rules;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "dnrestrictions")
@SuppressWarnings({"WeakerAccess", "unused"})
public class DnRestriction {
    // Mapped to the document key and null on a new object until setId is called or a stored record
    // is read.
    @Id
    private String id;
    private String name;
    // The switches are Boolean objects, not primitives, so each one is null as well as true or
    // false until it is set, and readers must handle all three.
    private Boolean restrictDnsDomains;
    private Boolean allowSubDomainsDnsDomains;
    // The allow-list that goes with restrictDnsDomains and allowSubDomainsDnsDomains. The setter
    // keeps the caller's array reference and does not copy it.
    private String[] allowedDnsDomains;
    private Boolean denyWildcardDnsDomains;
    private Boolean denyOrgUnits;
    private Boolean restrictOrganisations;
    // The allow-list that goes with restrictOrganisations. Like the other arrays here, it is kept
    // by reference and may be null.
    private String[] allowedOrganisations;
    private Boolean restrictCountries;
    // The allow-list that goes with restrictCountries. The class puts no rule on its entries, so
    // any format checks happen elsewhere.
    private String[] allowedCountries;

    /* Getters */
    public String getId() {return this.id;}
    public String getName() {return this.name;}
    public Boolean getRestrictDnsDomains() {return this.restrictDnsDomains;}
    public Boolean getAllowSubDomainsDnsDomains() {return this.allowSubDomainsDnsDomains;}
    public String[] getAllowedDnsDomains() {return this.allowedDnsDomains;}
    public Boolean getDenyWildcardDnsDomains() {return this.denyWildcardDnsDomains;}
    public Boolean getDenyOrgUnits() {return this.denyOrgUnits;}
    public Boolean getRestrictOrganisations() {return this.restrictOrganisations;}
    public String[] getAllowedOrganisations() {return this.allowedOrganisations;}
    public Boolean getRestrictCountries() {return this.restrictCountries;}
    public String[] getAllowedCountries() {return this.allowedCountries;}

    /* Setters */
    public void setId(final String id) {this.id = id;}
    public void setName(final String name) {this.name = name;}
    public void setRestrictDnsDomains(final Boolean restrictDnsDomains) {this.restrictDnsDomains = restrictDnsDomains;}
    public void setAllowSubDomainsDnsDomains(final Boolean allowSubDomainsDnsDomains) {this.allowSubDomainsDnsDomains = allowSubDomainsDnsDomains;}
    public void setAllowedDnsDomains(final String[] allowedDnsDomains) {this.allowedDnsDomains = allowedDnsDomains;}
    public void setDenyWildcardDnsDomains(final Boolean denyWildcardDnsDomains) {this.denyWildcardDnsDomains = denyWildcardDnsDomains;}
    public void setDenyOrgUnits(final Boolean denyOrgUnits) {this.denyOrgUnits = denyOrgUnits;}
    public void setRestrictOrganisations(final Boolean restrictOrganisations) {this.restrictOrganisations = restrictOrganisations;}
    public void setAllowedOrganisations(final String[] allowedOrganisations) {this.allowedOrganisations = allowedOrganisations;}
    public void setRestrictCountries(final Boolean restrictCountries) {this.restrictCountries = restrictCountries;}
    public void setAllowedCountries(final String[] allowedCountries) {this.allowedCountries = allowedCountries;}
}
