/*
 * Checked exception with a message and, through the second constructor, an underlying cause.
 */
package com.misario.ezsign;

public class KEzSignException extends Exception
{
    public KEzSignException(String message)
    {
        super(message);
    }

    public KEzSignException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
