package com.dalsemi.onewire.adapter;

//===========================================================================
/** Replacement for the 1-Wire API for Java, which no registry here serves:
 * the port adapter of a 1-Wire net. It gives one thread at a time the
 * exclusive use of the net.
*/
public abstract class DSPortAdapter
{
    private Thread owner;

    //-----------------------------------------------------------------------
    /** Take the exclusive use of this adapter for the calling thread.
     *
     * @param blocking true to wait until another thread releases it
     *
     * @return true if the calling thread now holds the adapter
    */
    public synchronized boolean beginExclusive( boolean blocking )
    {
        while( (owner != null) && (owner != Thread.currentThread()) )
        {
            if( !blocking )
                return false;
            try
            {
                wait();
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        owner = Thread.currentThread();
        return true;
    }

    //-----------------------------------------------------------------------
    /** Release the exclusive use taken by beginExclusive.
    */
    public synchronized void endExclusive()
    {
        if( owner == Thread.currentThread() )
        {
            owner = null;
            notifyAll();
        }
    }
}
