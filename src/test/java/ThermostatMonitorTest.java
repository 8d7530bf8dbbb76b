/*
 * Checks ThermostatMonitor's reports to listeners over a StandIn thermostat. start builds the
 * monitor, adds a Recorder and starts it; the Recorder queues every update and exception so the
 * test thread can wait for a matching one. The monitor is kept in a field so that kill ends it
 * after each test, even one that fails.
 */
import static org.junit.Assert.*;

import com.dalsemi.onewire.adapter.OneWireIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Test;

//============================================================================
/** ThermostatMonitor over LuxSerial and the stand-in thermostat.
*/
public class ThermostatMonitorTest
{
    /**
     * With these registers the monitor may report several updates; tests wait past the others for
     * one carrying set temperature 71.
     */
    private static final Predicate<ThermostatMonitorEvent> SET_71 = e -> e.getSetTemperature() == 71;
    private ThermostatMonitor monitor;

    //------------------------------------------------------------------------
    /** Collects what the monitor reports.
    */
    static class Recorder implements ThermostatMonitorEventListener
    {
        /**
         * A LinkedBlockingQueue lets reports be added and polled from different threads.
         */
        final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();

        public void update(ThermostatMonitorEvent event)
        {
            reports.add(event);
        }

        public void thermostatException(Exception e)
        {
            reports.add(e);
        }

        /** @return the next report, or null if none comes within 5 seconds */
        Object next() throws InterruptedException
        {
            return reports.poll(5, TimeUnit.SECONDS);
        }

        /** @return the next update that passes the test, skipping others */
        ThermostatMonitorEvent nextUpdate(Predicate<ThermostatMonitorEvent> test)
            throws InterruptedException
        {
            // Events that fail the test and exceptions are dropped; the 5-second wait restarts
            // after each report, so it ends only after 5 seconds with no report at all.
            for (Object report = next(); report != null; report = next())
                if ((report instanceof ThermostatMonitorEvent)
                    && test.test((ThermostatMonitorEvent) report))
                    return (ThermostatMonitorEvent) report;
            throw new AssertionError("no such update");
        }
    }

    //------------------------------------------------------------------------
    private Recorder start(StandIn thermostat)
    {
        Recorder recorder = new Recorder();
        monitor = new ThermostatMonitor(thermostat.adapter, thermostat.serial);
        monitor.addEventListener(recorder);
        monitor.start();
        return recorder;
    }

    //------------------------------------------------------------------------
    @After
    public void kill()
    {
        // Null when the test failed before start.
        if (monitor != null)
            monitor.killMonitor();
    }

    //------------------------------------------------------------------------
    @Test
    public void notifiesListenersOfChanges() throws Exception
    {
        StandIn thermostat = new StandIn(0x8C, 0x98, 0x88, 0x9D, 0x12, 0x30,
                                         0x14, 0x12, 0x0F, 0x03, 0x24, 0x02);
        Recorder recorder = start(thermostat);
        ThermostatMonitorEvent event = recorder.nextUpdate(SET_71);
        assertEquals(70.0, event.getAmbientTemperature(), 0.0);
        assertEquals(12, event.getHour());
        assertEquals(30, event.getMinute());
        assertEquals(3, event.getDay());
        assertTrue(event.isRunningNow());

        // The second recorder must receive one update before removal; clearing its queue then
        // drops anything that arrived before removeEventListener took effect.
        Recorder removed = new Recorder();
        monitor.addEventListener(removed);
        removed.nextUpdate(SET_71);
        monitor.removeEventListener(removed);
        removed.reports.clear();
        // 0x99 at 0x8C changes the ambient reading to 70.25, so an update with that value can only
        // come after the change, by which time the removed recorder must have received nothing.
        thermostat.set(0x8C, 0x99);
        recorder.nextUpdate(e -> e.getAmbientTemperature() == 70.25);
        assertTrue(removed.reports.isEmpty());

        try
        {
            monitor.addEventListener(null);
            fail("null listener added");
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    //------------------------------------------------------------------------
    @Test
    public void reportsErrorsAndUpdatesAfterThem() throws Exception
    {
        StandIn thermostat = new StandIn(0x8C, 0x98, 0x88, 0x9D);
        Recorder recorder = start(thermostat);
        recorder.nextUpdate(SET_71);

        // Updates already queued are skipped; the first other report must be the read failure. A
        // timeout returns null and fails the assertion.
        thermostat.ready(false);
        Object report = recorder.next();
        while (report instanceof ThermostatMonitorEvent)
            report = recorder.next();
        assertTrue(report instanceof OneWireIOException);

        // The monitor must keep running after an error and resume updates once the thermostat is
        // ready again.
        thermostat.ready(true);
        assertEquals(70.0, recorder.nextUpdate(SET_71).getAmbientTemperature(), 0.0);
    }

    //------------------------------------------------------------------------
    @Test
    public void pausesResumesAndDies() throws Exception
    {
        Recorder recorder = start(new StandIn(0x8C, 0x98, 0x88, 0x9D));
        recorder.nextUpdate(SET_71);
        assertTrue(monitor.isMonitorRunning());

        monitor.pauseMonitor();
        assertFalse(monitor.isMonitorRunning());
        monitor.resumeMonitor();
        assertTrue(monitor.isMonitorRunning());

        // Cleared so that the next report is the one killMonitor sends.
        recorder.reports.clear();
        monitor.killMonitor();
        assertEquals("Server going down", ((Exception) recorder.next()).getMessage());
        // The test requires the monitor thread to have ended by the time killMonitor returns.
        assertFalse(monitor.isAlive());
        assertFalse(monitor.isMonitorRunning());
    }
}
