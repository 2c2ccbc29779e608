/*
 * Holds one CA's templates and chain as the constructor received them, and joins the template
 * names for display.
 */
package com.misario.pki.certman.model.ca.microsoftca;

/**
 * The templates a Microsoft CA offers and its certificate chain, as its agent reported them.
 */
public class MicrosoftTemplates {
    private final String caId;
    private final String[] templates;
    private final String[] caCertificates;

    /**
     * The arrays are kept as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public MicrosoftTemplates(String caId, String[] templates, String[] caCertificates) {
        this.caId = caId;
        this.templates = templates;
        this.caCertificates = caCertificates;
    }

    public String getCaId() {return caId;}
    public String[] getTemplates() {return templates;}
    public String[] getCaCertificates() {return caCertificates;}

    /**
     * "a, b"; "" when there are none.
     */
    public String getTemplatesAsString() {
        // For {"a", "b"} this gives "a, b"; both an empty array and null give "".
        return templates == null ? "" : String.join(", ", templates);
    }
}
