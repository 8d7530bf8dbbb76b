import java.util.EventObject;

/**
 * The event is a snapshot of the monitor's fields when it was raised. Its source is that
 * ThermostatMonitor, and no value changes after construction.
 */
public class ThermostatMonitorEvent extends EventObject
{
    private double temperature;
    private int hour;
    private int minute;
    private int day;
    private boolean runState;
    private int runMode;
    private int setTemp;
    private int desiredSetTemp;
    //------------------------------------------------------------------------
    /** Contructor
    */
    public ThermostatMonitorEvent(ThermostatMonitor monitor, double temperature, int setTemp, int hour, int minute, int day, boolean runState, int runMode)
    {
        super(monitor);
        this.temperature = temperature;
        // The set temperature is in whole degrees, truncated by the monitor, unlike the ambient
        // temperature, which keeps quarter degrees.
        this.setTemp = setTemp;
        this.hour = hour;
        this.minute = minute;
        // The day follows LuxSerial.getDay, where 0 is Sunday.
        this.day = day;
        this.runState = runState;
        this.runMode = runMode;
    }

    //------------------------------------------------------------------------
    /** Get the temperature from the thermostat
    */
    public double getAmbientTemperature()
    {
        return temperature;
    }

    //------------------------------------------------------------------------
    /** Get the set temperature from the thermostat
    */
    public int getSetTemperature()
    {
        return setTemp;
    }

    //------------------------------------------------------------------------
    /** Get the minutes from the thermostat
    */
    public int getMinute()
    {
        return minute;
    }

    //------------------------------------------------------------------------
    /** Get the hours from the thermostat
    */
    public int getHour()
    {
        return hour;
    }

    //------------------------------------------------------------------------
    /** Get the day from the thermostat
    */
    public int getDay()
    {
        return day;
    }

    //------------------------------------------------------------------------
    /** Get the run state from the thermostat
    */
    public boolean isRunningNow()
    {
        return runState;
    }

    //------------------------------------------------------------------------
    /** Get the run mode from the thermostat
    */
    public int getRunMode()
    {
        return runMode; 
    }

}
