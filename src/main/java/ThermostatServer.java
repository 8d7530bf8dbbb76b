import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer12;

//============================================================================
/** ThermostatServer starts a ThermostatMonitor on the Lux thermostat whose
 * three DS2406 switches are given by address, and prints what it reports
 * until it is stopped.
*/
public class ThermostatServer implements ThermostatMonitorEventListener
{
    //------------------------------------------------------------------------
    /** Start the server.
     *
     * @param args addresses of the serial in, serial out and status switches
    */
    public static void main(String[] args)
    {
        if (args.length < 3)
        {
            System.err.println("usage: java ThermostatServer SERIAL_IN SERIAL_OUT STATUS");
            System.exit(2);
        }

        DSPortAdapter adapter = OneWireAccessProvider.getDefaultAdapter();
        LuxSerial serial = new LuxSerial(new OneWireContainer12(adapter, args[0]),
                                         new OneWireContainer12(adapter, args[1]),
                                         new OneWireContainer12(adapter, args[2]));

        // put the thermostat's serial port into a known state
        adapter.beginExclusive(true);
        try
        {
            if (!serial.isSynchronize())
                System.out.println("server: sync failed, no activity on the status switch");
        }
        catch (OneWireException e)
        {
            System.out.println("server: sync failed, " + e);
        }
        finally
        {
            adapter.endExclusive();
        }

        final ThermostatMonitor monitor = new ThermostatMonitor(adapter, serial);
        monitor.addEventListener(new ThermostatServer());
        monitor.start();

        // Ctrl-C or a kill: tell the listeners and end the monitor
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                monitor.killMonitor();
            }
        });
    }

    //------------------------------------------------------------------------
    /** Print the thermostat's new state.
    */
    public void update(ThermostatMonitorEvent event)
    {
        System.out.println("update: day=" + event.getDay() + " " + event.getHour() + ":"
                           + (event.getMinute() < 10 ? "0" : "") + event.getMinute()
                           + " ambient=" + event.getAmbientTemperature()
                           + " set=" + event.getSetTemperature()
                           + " running=" + event.isRunningNow()
                           + " mode=" + event.getRunMode());
    }

    //------------------------------------------------------------------------
    /** Print the exception the monitor reported.
    */
    public void thermostatException(Exception e)
    {
        System.out.println("exception: " + e);
    }
}
