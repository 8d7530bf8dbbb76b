package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;

//===========================================================================
/** Replacement for the 1-Wire API for Java, which no registry here serves:
 * a 1-Wire operation that failed on the wire, such as a device that does not
 * answer.
*/
public class OneWireIOException extends OneWireException
{
    //-----------------------------------------------------------------------
    /** @param message what went wrong
    */
    public OneWireIOException( String message )
    {
        super( message );
    }
}
