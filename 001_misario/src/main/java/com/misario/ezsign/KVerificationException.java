/*
 * Checked exception that carries only a message, with no cause.
 */
package com.misario.ezsign;

public class KVerificationException extends Exception
{
    public KVerificationException(String message)
    {
        super(message);
    }
}
