package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import standin.LuxThermostat;

//===========================================================================
/** Replacement for the 1-Wire API for Java, which no registry here serves:
 * a DS2406 dual switch. Its device is the stand-in standin.LuxThermostat, the
 * adapter that OneWireAccessProvider gives. The state bytes are: 0 the channel
 * latches, 1 the sensed levels, 2 the sensed activity, bit n for channel n.
*/
public class OneWireContainer12
{
    private LuxThermostat net;
    private String address;
    private byte latches;

    //-----------------------------------------------------------------------
    /** @param adapter the adapter of the net that the switch is on
     * @param address the switch's 1-Wire address
    */
    public OneWireContainer12( DSPortAdapter adapter, String address )
    {
        this.net = (LuxThermostat) adapter;
        this.address = address;
    }

    //-----------------------------------------------------------------------
    /** Turn the check of the bus speed before each access on or off. The
     * stand-in net has a single speed, so there is nothing to check.
    */
    public void setSpeedCheck( boolean doSpeedCheck )
    {
    }

    //-----------------------------------------------------------------------
    /** @return the switch's state bytes
    */
    public byte[] readDevice() throws OneWireException
    {
        byte[] state = net.sense( address );
        state[0] = latches;
        return state;
    }

    //-----------------------------------------------------------------------
    /** Write the channel latches of the state bytes to the switch.
    */
    public void writeDevice( byte[] state ) throws OneWireException
    {
        net.sense( address );
        latches = state[0];
    }

    //-----------------------------------------------------------------------
    /** Set a channel's latch in the state bytes, for a later writeDevice.
    */
    public void setLatchState( int channel, boolean latchState,
                               boolean doSmart, byte[] state )
    {
        if( latchState )
            state[0] |= (byte) (1 << channel);
        else
            state[0] &= (byte) ~(1 << channel);
    }

    //-----------------------------------------------------------------------
    /** Drive the channels with the buffer's bits, or read them into it. The
     * stand-in's wiring decides which; the modes are not modelled.
     *
     * @return the buffer as it came back from the switch
    */
    public byte[] channelAccess( byte[] buffer, boolean toggleRW,
                                 boolean readInitially, int crcMode,
                                 int channelMode, boolean clearActivity,
                                 boolean interleave )
        throws OneWireException
    {
        return net.channelAccess( address, buffer );
    }

    //-----------------------------------------------------------------------
    /** Clear the switch's activity latches.
    */
    public void clearActivity() throws OneWireException
    {
        net.clearActivity( address );
    }

    //-----------------------------------------------------------------------
    /** @return true if the state bytes show activity on the channel
    */
    public boolean getSensedActivity( int channel, byte[] state )
    {
        return (state[2] & (1 << channel)) != 0;
    }

    //-----------------------------------------------------------------------
    /** @return true if the state bytes show the channel's level high
    */
    public boolean getLevel( int channel, byte[] state )
    {
        return (state[1] & (1 << channel)) != 0;
    }
}
