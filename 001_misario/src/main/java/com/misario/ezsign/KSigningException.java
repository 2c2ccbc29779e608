/*
 * Checked exception that carries only a message, with no cause.
 */
package com.misario.ezsign;

public class KSigningException extends Exception
{
    public KSigningException(String message)
    {
        super(message);
    }
}
