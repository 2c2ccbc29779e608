/*
 * Checked exception that carries only a message, with no cause.
 */
package com.misario.ezsign;

public class KTokenException extends Exception
{
    public KTokenException(String message)
    {
        super(message);
    }
}
