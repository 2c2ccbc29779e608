/*
 * Checked exception that carries only a message, with no cause.
 */
package com.misario.ezsign;

public class KPathException extends Exception
{
    public KPathException(String message)
    {
        super(message);
    }
}
