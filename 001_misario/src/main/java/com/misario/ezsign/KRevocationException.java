/*
 * Checked exception that carries only a message, with no cause.
 */
package com.misario.ezsign;

public class KRevocationException extends Exception
{
    public KRevocationException(String message)
    {
        super(message);
    }
}
