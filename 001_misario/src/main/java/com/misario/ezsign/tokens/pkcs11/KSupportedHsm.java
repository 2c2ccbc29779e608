/*
 * Chooses the KGenericTemplates instance for a token. A named custom class wins over the model,
 * and every listed model, or no model at all, gets the plain generic templates.
 */
package com.misario.ezsign.tokens.pkcs11;

import com.misario.ezsign.KTokenException;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the attribute templates for the HSM model named in token.pkcs11.model.
 */
public class KSupportedHsm {
    /**
     * The model names (as certman's P11HsmModel spells them). Each of them takes the generic
     * templates.
     */
    static final List<String> MODELS = Arrays.asList("Generic", "NCipher", "Luna", "AWSCloudHSM", "Utimaco", "YubiHsm");

    /**
     * @param model The HSM model; null or empty means "Generic"
     * @param customTemplateClass The name of a KGenericTemplates subclass with a no-argument
     *        constructor; when set it is used whatever the model
     * @throws KTokenException if the class cannot be loaded or the model is not known
     */
    public static KGenericTemplates getTemplates(String model, String customTemplateClass) throws KTokenException {
        // This is checked first, so a set class is used even when the model is unknown or missing.
        if (customTemplateClass != null && customTemplateClass.length() > 0) {
            try {
                // The cast sits inside the try. A class that is not a KGenericTemplates subclass
                // is therefore reported through the same KTokenException as one that cannot be
                // found or built.
                return (KGenericTemplates) Class.forName(customTemplateClass).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new KTokenException("Could not load the PKCS#11 template class " + customTemplateClass + ": " + e);
            }
        }
        // List.contains uses equals, so the match is case-sensitive: "Luna" is accepted and "luna"
        // is rejected.
        if (model == null || model.length() == 0 || MODELS.contains(model)) {
            return new KGenericTemplates();
        }
        throw new KTokenException("The PKCS#11 HSM model " + model + " is not supported. Use one of " + MODELS + " or set token.pkcs11.customTemplateClass");
    }
}
