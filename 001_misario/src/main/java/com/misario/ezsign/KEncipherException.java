/*
 * Checked exception that carries only a message, with no cause.
 */
package com.misario.ezsign;

public class KEncipherException extends Exception
{
    public KEncipherException(String message)
    {
        super(message);
    }
}
