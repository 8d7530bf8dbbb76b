/*
 * Checks LuxSerial against a StandIn thermostat: each test writes register bytes into the StandIn
 * file, reads them back through the LuxSerial that StandIn wires over the three switches, and
 * compares the decoded values. The file is read again at each switch access, so a test can change
 * registers or readiness between reads with the same LuxSerial.
 */
import static org.junit.Assert.*;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.container.OneWireContainer12;
import org.junit.Test;

//============================================================================
/** LuxSerial over the stand-in thermostat.
*/
public class LuxSerialTest
{
    //------------------------------------------------------------------------
    @Test
    public void readsTemperaturesAndOffsets() throws Exception
    {
        // Each pair is a read address and its register byte; the test expects, for example, the
        // byte 0x98 at address 0x8C to read as 70.0 and 0xFC at 0x92 to read as 31.75.
        LuxSerial serial = new StandIn(0x8C, 0x98, 0x88, 0x9D, 0x92, 0xFC,
                                       0x90, 0x7F, 0x9C, 0xF0).serial;
        assertEquals(70.0, serial.getAmbientTemperature(), 0.0);
        assertEquals(71.25, serial.getSetTemperature(), 0.0);
        assertEquals(-1.0, serial.getCutInOffset(), 0.0);
        assertEquals(31.75, serial.getCutOutOffset(), 0.0);
        assertEquals(240.0, serial.getCalibration(), 0.0);
    }

    //------------------------------------------------------------------------
    @Test
    public void readsClockAndFlags() throws Exception
    {
        StandIn thermostat = new StandIn(0x12, 0x59, 0x14, 0x23, 0x0F, 0x15, 0x24, 0x02);
        assertEquals(59, thermostat.serial.getMinute());
        assertEquals(23, thermostat.serial.getHour());
        assertEquals(5, thermostat.serial.getDay());
        assertTrue(thermostat.serial.isBatteryOK());
        assertTrue(thermostat.serial.isRunningNow());

        // The file is rewritten here and read afresh at the next switch access, so the same
        // LuxSerial sees the new flag byte without being rebuilt.
        thermostat.set(0x24, 0x01);
        assertFalse(thermostat.serial.isBatteryOK());
        assertFalse(thermostat.serial.isRunningNow());
    }

    //------------------------------------------------------------------------
    @Test
    public void synchronizesOnlyWhenReady() throws Exception
    {
        // This container shares the StandIn's adapter, so bits it clocks in land in the same shift
        // register that LuxSerial uses.
        StandIn thermostat = new StandIn(0x8C, 0x98);
        // two stray bits put the port out of step
        new OneWireContainer12(thermostat.adapter, StandIn.IN)
            .channelAccess(new byte[] { 0x27 }, false, false, 0x01, 0x0C, true, false);
        // Traced through LuxThermostat.channelAccess, 0x27 drops the clock twice, shifting in a 1
        // and then a 0, so the next eight bits would be misaligned unless isSynchronize realigns
        // them; the read of 70.0 shows it did.
        assertTrue(thermostat.serial.isSynchronize());
        assertEquals(70.0, thermostat.serial.getAmbientTemperature(), 0.0);

        // While not ready, the status level reads 0 and no bits are shifted in, so synchronizing
        // fails and a read must throw OneWireIOException.
        thermostat.ready(false);
        assertFalse(thermostat.serial.isSynchronize());
        try
        {
            thermostat.serial.getAmbientTemperature();
            fail("read from a thermostat that is not ready");
        }
        catch (OneWireIOException e)
        {
        }
    }

    //------------------------------------------------------------------------
    @Test(expected = NullPointerException.class)
    public void refusesNullSwitch() throws Exception
    {
        // Building the adapter and the containers reads no file, so the expected
        // NullPointerException can only come from LuxSerial refusing the null status switch.
        DSPortAdapter adapter = OneWireAccessProvider.getDefaultAdapter();
        new LuxSerial(new OneWireContainer12(adapter, StandIn.IN),
                      new OneWireContainer12(adapter, StandIn.OUT), null);
    }
}
