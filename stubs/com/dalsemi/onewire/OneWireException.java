package com.dalsemi.onewire;

//===========================================================================
/** Replacement for the 1-Wire API for Java, which no registry here serves:
 * the failure of a 1-Wire operation.
*/
public class OneWireException extends Exception
{
    //-----------------------------------------------------------------------
    /** @param message what went wrong
    */
    public OneWireException( String message )
    {
        super( message );
    }
}
