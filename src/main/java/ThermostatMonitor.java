import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;

import java.util.Vector;

//============================================================================
/** ThermostatMonitor polls a Thermostat getting its environmental conditions
*/
public class ThermostatMonitor extends Thread
{
    /**
     * keepRunning ends the thread for good, and startRunning pauses or resumes polling. isRunning
     * is the thread's acknowledgement, which pauseMonitor and resumeMonitor wait on. They are
     * volatile, so each thread sees the other's changes.
     */
    private volatile boolean keepRunning = true;
    private volatile boolean startRunning = true;
    private volatile boolean isRunning = false;
    private LuxSerial serial;
    private Vector listeners;
    private DSPortAdapter adapter;
    private double temperature;
    private int hour;
    private int minute;
    private int day;
    private boolean runState;
    private int runMode;
    private int setTemp;
    /**
     * This is set when a listener is added or a poll fails, so the next successful poll notifies
     * even if nothing changed. It is cleared just before notifyOfUpdate, so a listener added
     * during a notification still gets the next poll.
     */
    private volatile boolean forceChange;
    private static boolean doDebugMessages=true;
    private static final int SLEEP_TIME = 200;

    private ThermostatMonitor()
    {
    }


    //------------------------------------------------------------------------
    /** Default contructor
     * good style to pass in the serial interface and let the other classes
     * manage it.
    */
    public ThermostatMonitor(DSPortAdapter adapter, LuxSerial serial)
    {
        this.serial = serial;
        this.adapter = adapter;
        listeners = new Vector(3);
    } // constructor


    //------------------------------------------------------------------------
    /** Add and event listener that will recive updates to the ther monitors
     * state.
    */
    public void addEventListener(ThermostatMonitorEventListener listener)
    {
        if (listener == null) throw new IllegalArgumentException();
        listeners.addElement(listener);
        // The new listener gets the current state on the next poll, not only after a change.
        forceChange = true;
        if (doDebugMessages) System.out.println("monitor: Event listener added ");
    }

    //------------------------------------------------------------------------
    /** remove am event listener 
    */
    public void removeEventListener(ThermostatMonitorEventListener listener)
    {
       listeners.removeElement(listener);
       if (doDebugMessages) System.out.println("monitor: Event listener removed");
    }

    //------------------------------------------------------------------------
    /** Pause the Monitor
    */
    public void pauseMonitor()
    {
       if (doDebugMessages) System.out.println("monitor: Pause montitor requested");
       // This returns at once after killMonitor. Otherwise it waits until the run loop reaches its
       // paused branch, which can take one poll plus a 200 ms sleep.
       if (!keepRunning) return;
       synchronized(this)
       {
           startRunning = false;
       }
       while (isRunning) msSleep(10);
       if (doDebugMessages) System.out.println("monitor: Pause montitor complete");
    } 

    //------------------------------------------------------------------------
    /** Start  this ThermostatMonitor
    */
    public void resumeMonitor()
    {
        if (doDebugMessages) System.out.println("monitor: Resume montitor requested");
        // This blocks until run() sets isRunning, so the thread must already be started.
        if (!keepRunning) return;
        synchronized(this)
        {
           startRunning = true;
        }
        while (!isRunning) msSleep(10);
        if (doDebugMessages) System.out.println("monitor: Resume montitor complete");
    }

    //------------------------------------------------------------------------
    /** Determine if this ThermostatMonitor is running
    */
    public boolean isMonitorRunning()
    {
        return (keepRunning && startRunning && isRunning);
    }

    //------------------------------------------------------------------------
    /** Kill this ThermostatMonitor until the server is restarted.
    */
    public void killMonitor()
    {   
        // Listeners are told before the loop stops. This must not be called from the monitor
        // thread itself, for example from a listener, because it waits for that thread to end.
        if (doDebugMessages) System.out.println("monitor: Kill montitor requested");
        // notify all, that the server is going down
        notifyOfException(new Exception("Server going down"));
        synchronized(this)
        {
           keepRunning = false;
           startRunning = false;
        }
        while (isAlive()) msSleep(20);
        if (doDebugMessages) System.out.println("monitor: Kill montitor complete");
    }


    //------------------------------------------------------------------------
    /** Let the thread run
    */
    public void run()
    {
        while (keepRunning)
        {
            if (startRunning)
            {
                synchronized(this)
                {
                    isRunning = true;
                }
                try {
                        // The adapter is held for the whole poll so no other thread's 1-Wire
                        // traffic can come between the serial exchanges. It is released in the
                        // finally block on every path.
                        adapter.beginExclusive(true);
                        // keepRunning is checked again after the reads, so a kill requested during
                        // the poll sends no update.
                        if ((changed() || forceChange) && keepRunning)
                        {
                            forceChange = false;
                            notifyOfUpdate();
                        }
                        
                    }
                    catch (InterruptedException e)
                    {
                    }
                    // resync the thermostat on IO error
                    catch (OneWireIOException e)
                    {
                        // This handler has to stay ahead of the OneWireException one, because
                        // OneWireIOException is its subclass.
                        if (doDebugMessages) System.out.println("monitor: about to resync, "+e);
                        try
                        {
                            // If the resync itself fails, that is only logged, and listeners still
                            // get the original IO error.
                            serial.isSynchronize();
                        }
                        catch (OneWireException e2)
                        {
                            if(doDebugMessages) System.out.println("monitor: resync caused, " + e2);
                        }
                        notifyOfException(e);
                        // After any error, the next good poll notifies listeners whether or not
                        // the values moved.
                        forceChange = true;
                    }
                    // Notify on onewire errors
                    catch (OneWireException e)
                    {
                        if(doDebugMessages) System.out.println("monitor: (not IO), "+e);
                        notifyOfException(e);
                        forceChange = true;
                    }
                    finally
                    {
                        adapter.endExclusive();
                    }
                // sleep for about 200 msecs
                msSleep(SLEEP_TIME);
            }
            else
            {
                // reset isRunning flag
                // let others know we are in NOT in the process of checking
                // the thermostats
                synchronized(this)
                {
                    isRunning = false;
                }
                // sleeping for about 200 msecs
                msSleep(SLEEP_TIME);
            }
        }

        // reset isRunning flag
        // let others know we are in NOT in the process of checking
        // the thermostats
        synchronized(this)
        {
            isRunning = false;
        }
    } // run()

    //------------------------------------------------------------------------
    /*sleep a specific number of milliseconds */
    private void msSleep(long sleepTime)
    {
        try
        {
            Thread.sleep(sleepTime);
        }
        catch (InterruptedException e)
        {
        }
    } // msSleep()


    //------------------------------------------------------------------------
    /** Let all listeners know that our state has changed.
    */
    private void notifyOfUpdate()
    {
       if (doDebugMessages)
       {
           System.out.println("monitor: Day/Time=" + day + "  " + hour + ":" + (minute < 10 ? "0" : "") + minute + 
           ",Temperature=" + temperature + ",Target Trip=" + setTemp + 
           ",Running=" + runState);
           System.out.println("monitor: notify (listeners=" + listeners.size() + ")");
       }

       // Listeners are told from a copy of the list, so one added or removed meanwhile counts
       // from the next notification.
       Object[] current = listeners.toArray();
       for (int ii = 0; ii < current.length; ii++)
       {
           ThermostatMonitorEventListener listener = (ThermostatMonitorEventListener)current[ii];
           // Each listener gets its own event built from the current fields.
           listener.update(new ThermostatMonitorEvent(this, temperature, setTemp, hour, minute, day, runState, runMode));
       }
    } // notifyOfUpdate()

    //------------------------------------------------------------------------
    /** Notify that an exception has occured
    */
    private void notifyOfException(Exception e)
    {
       if (doDebugMessages)
       {
           System.out.println("monitor: exception (listeners=" + listeners.size() + ")");
       }
       // Listeners are told from a copy of the list, so one added or removed meanwhile counts
       // from the next notification.
       Object[] current = listeners.toArray();
       for (int ii = 0; ii < current.length; ii++)
       {
           ThermostatMonitorEventListener listener = (ThermostatMonitorEventListener)current[ii];
           listener.thermostatException(e);
       }
    } // notifyOfException()

    //------------------------------------------------------------------------
    /** Check for changes in thermostate
    */
    private boolean changed()
            throws InterruptedException, OneWireException, OneWireIOException
    {
        double newTemp = 0.0;
        boolean result = false;
        int newHour = 0;
        int newMinute = 0;
        int newSetTemp = 0;
        int newDay = 0;
        boolean newRunState = false;
        // a shift greater than 5 degrees in one call is reported at once
        // without reading the other values
        newTemp = serial.getAmbientTemperature();
        // temperature starts at 0.0 and readings are never below 32.0, so the first poll always
        // takes the early return below, with only the ambient value read. A later move from 70.0
        // to 75.5 also returns at once and leaves set temperature, time, day and run state at
        // their old values until the next poll.
        if (newTemp != temperature)
        {
            if ((((newTemp - temperature) > 5.0) || ((temperature - newTemp) > 5.0)))
            {
                temperature = newTemp;
                return true;
            }
            else
            {
                result = true;
                temperature = newTemp;
            }
        }

        // The cast truncates, so 72.75 is stored as 72 and changes of a quarter degree within the
        // same whole degree are not reported.
        newSetTemp = (int)serial.getSetTemperature();
        if (newSetTemp != setTemp)
        {
            result = true;
            setTemp = newSetTemp;
        }

        newHour = serial.getHour();
        if (newHour != hour)
        {
           result = true;
           hour = newHour;
        }
        newMinute = serial.getMinute();
        if (newMinute != minute)
        {
            if (newMinute != 2)
            {
               // run the garbage collector when the minute changes,
               // except when the new minute is 2
               System.gc();
            }
            result = true;
            minute = newMinute;
        }
 
        newDay = serial.getDay();
        if (newDay != day)
        {
            result = true;
            day = newDay;
        }
        newRunState = serial.isRunningNow();
        if (newRunState != runState)
        {
            result = true;
            runState = newRunState;
        }

        return result;
    } // changed()
}
