package standin;

import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

//===========================================================================
/** Stand-in for hardware these machines lack: a 1-Wire net that holds a Lux
 * thermostat and the three DS2406 switches of its serial port. Its input is a
 * properties file, read afresh at each access to a switch:
 *<pre>
 * serial.in, serial.out, serial.status   the switches' addresses
 * ready                                  true while the thermostat is ready
 * 0x8C=0x98 ...                          register bytes by read address
 *</pre>
 * A switch that the file doesn't name is not on the net. The bytes given to
 * the serial-in switch drive channel A (data, even bits) and channel B (clock,
 * odd bits) in turn; the data bit is shifted in at each fall of the clock, most
 * significant first. Each eight bits are an address: its register byte becomes
 * the reply and the activity latch of the status switch's channel 0 is set.
 * The serial-out switch returns the reply's bits in bit 0 of the first eight
 * bytes. The status switch's channel 0 level is the ready flag. While not ready
 * the thermostat shifts in nothing.
*/
public class LuxThermostat extends DSPortAdapter
{
    private File file;
    private Properties properties;
    private boolean clock;
    private int shift;
    private int bits;
    private int reply;
    private boolean activity;

    //-----------------------------------------------------------------------
    /** @param file the properties file that describes the thermostat
    */
    public LuxThermostat( File file )
    {
        this.file = file;
    }

    //-----------------------------------------------------------------------
    /** Check that the switch is on the net and sense its channels.
     *
     * @return state bytes with the levels and the activity of the channels
    */
    public synchronized byte[] sense( String address ) throws OneWireIOException
    {
        byte[] state = new byte[3];
        if( role(address).equals("serial.status") )
        {
            state[1] = (byte) (isReady() ? 1 : 0);
            state[2] = (byte) (activity ? 1 : 0);
        }
        return state;
    }

    //-----------------------------------------------------------------------
    /** Clear the activity latches of the switch.
    */
    public synchronized void clearActivity( String address ) throws OneWireIOException
    {
        if( role(address).equals("serial.status") )
            activity = false;
    }

    //-----------------------------------------------------------------------
    /** Clock the buffer's bits into the thermostat, or read its reply.
     *
     * @return the buffer as it comes back from the switch
    */
    public synchronized byte[] channelAccess( String address, byte[] buffer )
        throws OneWireIOException
    {
        String role = role(address);
        byte[] result = buffer.clone();
        if( role.equals("serial.out") )
        {
            for(int i = 0; i < 8; i++)
                result[i] = (byte) ((result[i] & ~1) | ((reply >> (7 - i)) & 1));
        }
        else if( role.equals("serial.in") )
        {
            for(int i = 0; i < buffer.length * 8; i += 2)
            {
                boolean data = (buffer[i / 8] & (1 << (i % 8))) != 0;
                boolean newClock = (buffer[i / 8] & (2 << (i % 8))) != 0;
                if( clock && !newClock && isReady() )
                    shiftIn( data );
                clock = newClock;
            }
        }
        return result;
    }

    //-----------------------------------------------------------------------
    private void shiftIn( boolean data )
    {
        shift = (shift << 1) | (data ? 1 : 0);
        if( ++bits < 8 )
            return;
        reply = 0;
        for( String key : properties.stringPropertyNames() )
            if( key.startsWith("0x") && (Integer.decode(key) == (shift & 0xff)) )
                reply = Integer.decode( properties.getProperty(key).trim() ) & 0xff;
        activity = true;
        shift = 0;
        bits = 0;
    }

    //-----------------------------------------------------------------------
    private boolean isReady()
    {
        return Boolean.parseBoolean( properties.getProperty("ready", "").trim() );
    }

    //-----------------------------------------------------------------------
    /** Read the file afresh and find the role of the switch at address.
    */
    private String role( String address ) throws OneWireIOException
    {
        properties = new Properties();
        try( Reader reader = new FileReader(file) )
        {
            properties.load( reader );
        }
        catch( IOException e )
        {
            throw new OneWireIOException( "Cannot read " + file + ": " + e );
        }
        for( String role : new String[] { "serial.in", "serial.out", "serial.status" } )
            if( address.equalsIgnoreCase(properties.getProperty(role, "").trim()) )
                return role;
        throw new OneWireIOException( "No device " + address + " on the 1-Wire net" );
    }
}
