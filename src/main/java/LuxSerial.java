import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.container.OneWireContainer12;

//===========================================================================
/** LuxSerial is the java interface to the switch based serial port interface
 * on the Lux thermostat. This inteface allows the getting of
 * various devices on a Lux thermostat. This is done through a series
 * of read(addr) commands. We have provide some
 * specific functions to read specific devices like getSetTemperature() or
 * getAmbientTemperature() to ease the use of this class.
 *<p>
 *<pre>
 * Lux Serial - Thermostat Application Notes<br>
 *--------------------------------------------------<br>
 *             Read       Write<br>
 *Processor =  0xfR       0x00-0x7f<br>
 *Ambient   =  0x8C       0x00<br>
 *Set       =  0x88       0x40 (default)<br>
 *MinLo(CI) =  0x92       0x00 (default)<br>
 *MinHi(CO) =  0x90       0xe0 (default)<br>
 *CalFactor =  0x9C       0x00-0xff (-10'c to +10'c, 0x00 is default)<br>
 *Minute    =  0x12       0x00-0x63 (MSB and LSB are BCD)<br>
 *Hour      =  0x14       0x00-0x63 (MSB and LSB are BCD)<br>
 *Day       =  0x0F       0x00-0x07 (sun=0x00, mon=0x01...)<br>
 *Flags     =  0x24       0x00 (bit 0 is batteryLow,<br>
 *                              bit 1 is running)<br>
 *</pre>
*/
public class LuxSerial
{
    // device addresses
    private static final int ADDR_TAMB = 0x8C;
    private static final int ADDR_TSET = 0x88;
    private static final int ADDR_TCAL = 0x9C;
    private static final int ADDR_TLL = 0x92;
    private static final int ADDR_TUL = 0x90;
    private static final int ADDR_MIN = 0x12;
    private static final int ADDR_HOUR = 0x14;
    private static final int ADDR_DAY = 0x0F;
    private static final int ADDR_FLAG = 0x24;

    private static final long TIMEOUT = 1000L;

    /**
     * Nine bytes are clocked out on serialOut for each read. unWrapRead uses the low bit of the
     * first eight, most significant bit first, and ignores the ninth.
     */
    private static final byte[] READ_BLOCK = { (byte)0xff, (byte)0xfd, (byte)0xfd,
                                               (byte)0xfd, (byte)0xfd, (byte)0xfd,
                                               (byte)0xfd, (byte)0xfd,
                                               (byte)0xfd };


    /**
     * serialIn carries the outgoing command bits and serialOut returns the reply bits. Channel 0
     * of serialStatus is the line that waitForReady and isSynchronize poll.
     */
    private OneWireContainer12 serialIn;
    private OneWireContainer12 serialOut;
    private OneWireContainer12 serialStatus;

    //-----------------------------------------------------------------------
    /** Contructor for the LuxSerial. This constructor takes the three
     * 1-Wire __switches__ and uses them as the serial port.
    */
    public LuxSerial( OneWireContainer12 serialIn,
                      OneWireContainer12 serialOut,
                      OneWireContainer12 serialStatus )
    {
        // All three switches are checked here, so a missing one fails at construction instead of
        // in the middle of the first exchange.
        if( (serialIn == null)
            || (serialOut == null)
            || (serialStatus == null) )
            throw new NullPointerException( "Switch 1-Wire container was null" );

        this.serialIn = serialIn;
        this.serialOut = serialOut;
        this.serialStatus = serialStatus;

        // turn off the speed check on all three switches
        this.serialIn.setSpeedCheck( false );
        // This is done once here, so every later access through these containers runs without the
        // speed check.
        this.serialOut.setSpeedCheck( false );
        this.serialStatus.setSpeedCheck( false );
    }

    //-----------------------------------------------------------------------
    /** Get the ambient temperature this thermostat recorded the last time
     * it recalculated the temperature. (Unknown interval)
     *
     * @return Ambient temperature. Temperature is recorded with 0.25 degree
     *         accuracy.
     *
     * @see #getSetTemperature
    */
    public double getAmbientTemperature()
        throws OneWireException, OneWireIOException
    {
        // recorded to 0.25 degree accuracy
        return (read(ADDR_TAMB) / 4.0) + 32.0;
    }

    //-----------------------------------------------------------------------
    /** Get the temperature the thermostat is set to.
     *
     * @return Target temperature. Temperature is recorded with 0.25 degree
     *         accuracy.
     *
     * @see #getCalibration
    */
    public double getSetTemperature()
        throws OneWireException, OneWireIOException
    {
        // recorded to 0.25 degree accuracy
        return (read(ADDR_TSET) / 4.0) + 32.0;
    }

    //-----------------------------------------------------------------------
    /** Get the current temperature calibration value.
     * -10'c -----> 0x80------0xff--0x00------0x01------0x7f----> +10'c
     *
     * @return Raw calibration value as read from the thermostat.
     *
     * @see #getSetTemperature
    */
    public double getCalibration()
        throws OneWireException, OneWireIOException
    {
        // The value is returned unconverted and without sign extension, so the 0x80-0xff half of
        // the range reads as 128-255, not as negative values.
        return read(ADDR_TCAL);
    }

    //-----------------------------------------------------------------------
    /** Get the current cut-in offset.
     * @return how far the tempreature is allowed to deviated from the temp
     *         setting before the A/C is cut on.
     *
     * @see #getCutOutOffset
     * @see #getSetTemperature
     * @see #getAmbientTemperature
    */
    public double getCutInOffset()
        throws OneWireException, OneWireIOException
    {
        // The raw byte is a signed count of quarter degrees. For example, 0xfc reads as 252,
        // becomes -4 after sign extension and returns -1.0.
        int ll = read(ADDR_TLL);

        // the value is two's complement, get rid of extra sign bits
        if( (ll & 0x80) > 0 )
            ll |= 0xffffff00;
        return ll / 4.0;
    }

    //-----------------------------------------------------------------------
    /** Get the current cut-out offset.
     * @return how far the tempreature is allowed to deviated from the temp
     *         setting before the A/C is cut off.
     *
     * @see #getCutInOffset
     * @see #getSetTemperature
     * @see #getAmbientTemperature
    */
    public double getCutOutOffset()
        throws OneWireException, OneWireIOException
    {
        // This uses the same signed quarter-degree encoding as the cut-in offset. The table
        // default 0xe0 gives -32, which returns -8.0, and 0x7f gives the largest value, 31.75.
        int ul = read(ADDR_TUL);

        // the value is two's complement, get rid of extra sign bits
        if( (ul & 0x80) > 0 )
            ul |= 0xffffff00;
        return ul / 4.0;
    }

    //-----------------------------------------------------------------------
    /** Get the current minute that the thermostat recorded the last time
     * it was polled. Note the SRAM that stores this is not battery backed
     * up so its value could have just been reset.
     *
     * @return Current minute. This is a number from 0 to 59.
     *
     * @see #getHour
     * @see #getDay
     * @see #isBatteryOK
    */
    public int getMinute()
        throws OneWireException, OneWireIOException
    {
        // The register holds two BCD digits, so 0x59 becomes 5*10 + 9 = 59.
        return bcdToBin( read(ADDR_MIN) );
    }

    //-----------------------------------------------------------------------
    /** Get the current hour that the thermostat recorded the last time
     * it was polled. Note the SRAM that stores this is not battery backed
     * up so its value could have just been reset.
     *
     * @return Current hour. This is a number from 0 to 23.
     *
     * @see #getMinute
     * @see #getDay
     * @see #isBatteryOK
    */
    public int getHour()
        throws OneWireException, OneWireIOException
    {
        // The hour uses two BCD digits as the minute does, so 0x23 becomes 23.
        return bcdToBin( read(ADDR_HOUR) );
    }

    //-----------------------------------------------------------------------
    /** Get the current day that the thermostat recorded the last time
     * it was polled. Note the SRAM that stores this is not battery backed
     * up so its value could have just been reset. Also this value is only
     * guaranteed if this thermostat is running the program.
     *
     * @return Current day. This is a number from 0 to 6 indicating the day
     *         of the week sun=0 ... sat=6. If the default program is in the
     *         thermostate the day of the week is not tracked and this value
     *         will always be 0 (sunday).
     *
     * @see #getMinute
     * @see #getHour
     * @see #isBatteryOK
    */
    public int getDay()
        throws OneWireException, OneWireIOException
    {
        // Only the low nibble is kept, so any bits above bit 3 are ignored.
        return read(ADDR_DAY) & 0x0f;
    }

    //-----------------------------------------------------------------------
    /** Is the battery OK now.
     * @return  true = Battery OK
     *          false = Battery needs to be replaced
     *
     * @see #isRunningNow
    */
    public boolean isBatteryOK()
        throws OneWireException, OneWireIOException
    {
        // read returns 0-255, so an even value means flag bit 0, battery low, is clear.
        return read(ADDR_FLAG) % 2 == 0;
    }

    //-----------------------------------------------------------------------
    /** Is this thermostat running its program now.
     * @return  true = The thermostat is running
     *          false = The thermostat is NOT running
     *
     * @see #isBatteryOK
    */
    public boolean isRunningNow()
        throws OneWireException, OneWireIOException
    {
        // This tests flag bit 1: 0x02 and 0x03 give true, and 0x00 and 0x01 give false.
        return read(ADDR_FLAG) % 4 > 1;
    }

    //-----------------------------------------------------------------------
    /** read a value from the serial port
     *
     * @param address byte wide address of device to read
     *
     * @return byte wide integer value that was at the passed in device address
     *
    */
    public int read(int address)
        throws OneWireException, OneWireIOException
    {
        // The address is sent first, and the reply comes back in a separate transfer that also
        // waits for ready. Each call is one full request and response on the port.
        serialPut(address);
        return serialGet();
    }

    //-----------------------------------------------------------------------
    /** This commad forces the Lux Serial Port into a known state. If this
     * is not run before the port is used weird states can appear.
     *
     * @return true if the status port showed activity
    */
    public boolean isSynchronize()
        throws OneWireException, OneWireIOException
    {
        // This single byte is resent until the status switch senses activity.
        byte[] putBuffer = { (byte) 0xf2 };
        // 0x22 is the byte wrapWrite builds for a pair of zero bits, so the three of them clock
        // out six zero bits ahead of the 0xf2.
        byte[] syncCmd = { (byte) 0x22, (byte) 0x22, (byte) 0x22,
                           (byte) 0xf2 };

        // gotPulse is set once status activity is seen. The loop below makes at most 51 attempts:
        // one before counter is first tested, then one for each test of 0 through 49.
        boolean gotPulse = false;
        byte[]  state;
        int     counter = 0;

        // reset all latches
        state = serialIn.readDevice();
        // Both latches are cleared on the input and output switches before anything is sent. Each
        // switch's state is read first and written back, so its other settings are kept.
        serialIn.setLatchState(0, false, false, state);    // serial data
        serialIn.setLatchState(1, false, false, state);    // serial clock
        serialIn.writeDevice(state);

        state = serialOut.readDevice();
        serialOut.setLatchState(0, false, false, state);    // serial data
        serialOut.setLatchState(1, false, false, state);    // serial clock
        serialOut.writeDevice(state);

        // send 3 0x22's followed by 0xf2 to serialIn.
        serialIn.channelAccess( syncCmd,
                                false, false, 0x01, 0x0C, true, false );

        // clear the activity latches that we will be looking at
        serialStatus.clearActivity();

        // set the read latch sate so we know if it changes
        state = serialStatus.readDevice();
        serialStatus.setLatchState(0, false, false, state);    // serial rsp ready
        serialStatus.writeDevice(state);

        // now wait for activity on the serialStatus port
        do
        {
            // write to the serial port, then read the activity latches
            // to see if the status pio changed
            serialIn.channelAccess( putBuffer,
                                    false, false, 0x01, 0x0C, true, false );

            // Activity only counts from the clearActivity call above, so a pulse seen here belongs
            // to this exchange.
            state = serialStatus.readDevice();
            if( serialStatus.getSensedActivity(0, state) )
                gotPulse = true;
        } while( (counter++ < 50) && !gotPulse );

        return gotPulse;
    }

    //-----------------------------------------------------------------------
    /** Put a 8 bit word to the Lux Serial Port
     *
     * @param data Byte of data to write to serial port
     *
    */
    public void serialPut( int data )
        throws OneWireException, OneWireIOException
    {
        // This blocks until the status line is high, or throws after 20 polls.
        waitForReady();
        serialIn.channelAccess( wrapWrite(data),
                                false, false, 0x01, 0x0C, true, false );
    }

    //-----------------------------------------------------------------------
    /** Get the next 8 bit word from Lux Serial Port
     *
     * @return byte from the serial port
     *
    */
    public int serialGet()
        throws OneWireException, OneWireIOException
    {
        byte[] data;

        waitForReady();

        // These are the same channel settings as in serialPut, except that the second flag is true
        // here. The bytes returned carry the reply bits.
        data = serialOut.channelAccess( READ_BLOCK,
                                        true, false, 0x01, 0x0C, true, false );
        return unWrapRead(data);
    }

    //-----------------------------------------------------------------------
    /** Wrap a command byte so it will be processed correctly by the Lux serial
     *  port.
    */
    protected byte[] wrapWrite(int command)
    {
        // Four bytes carry the eight command bits, two at a time, most significant first. The
        // fifth byte is 0xff. The first bit of each pair sets the low nibble (0x07 for 1, 0x02 for
        // 0), and the second sets the high nibble (0x70 or 0x20). For example, 0x8C gives 0x27,
        // 0x22, 0x77, 0x22, 0xff.
        byte[]  buffer = new byte[5];
        int     bufferIndex = 0;

        // cmdMask shifts twice per pass, so the loop runs four times, and bits above bit 7 of
        // command are never tested.
        for(int cmdMask = 0x80; cmdMask != 0; bufferIndex++)
        {
            if( (command & cmdMask) > 0 )
                buffer[bufferIndex] = 0x07;
            else
                buffer[bufferIndex] = 0x02;

            cmdMask >>>= 1;

            if( (command & cmdMask) > 0 )
                buffer[bufferIndex] |= 0x70;
            else
                buffer[bufferIndex] |= 0x20;

            cmdMask >>>= 1;
        }

        buffer[buffer.length-1] = (byte)0xff;

        return buffer;
    }

    //-----------------------------------------------------------------------
    /** Unwrap the result from Lux serial port.
    */
    protected int unWrapRead(byte[] buffer)
    {
        int result = 0;

        // The buffer needs at least eight bytes. The result is always 0-255, which read and the
        // flag tests rely on.
        for(int i = 0; i < 8; i++)
            result = (result << 1) | (buffer[i] & 0x01);

        return result;
    }

    //-----------------------------------------------------------------------
    /** Wait for the Lux serial data to be in a ready state.
    */
    protected void waitForReady() throws OneWireException, OneWireIOException
    {
        byte[]  state;
        int i;

        // This makes twenty reads back to back with no delay, so the timeout is counted in polls,
        // not time. It then throws OneWireIOException, which makes ThermostatMonitor resync the
        // port.
        for(i = 0; i < 20; i++)
        {
            state = serialStatus.readDevice();
            if( serialStatus.getLevel(0, state) )
                return;
        }

        // timeout
        throw new OneWireIOException("Timeout waiting for ready on lux serial");
    }

    //-----------------------------------------------------------------------
    private int bcdToBin(int bcd)
    {
        // Neither nibble is checked to be 0-9, so 0x1A would return 20.
        return (bcd & 0x0f) + ((bcd >> 4) & 0x0f) * 10;
    }
}
