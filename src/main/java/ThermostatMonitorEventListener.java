//============================================================================
/** Interface available to listen to ThermostatMonitor events
*
*/
public interface ThermostatMonitorEventListener
{
    //------------------------------------------------------------------------
    /** Update method triggered when the thermostat state is changed
    */
    public void update(ThermostatMonitorEvent event);

    //------------------------------------------------------------------------
    /** Thermostat operation caused an Exception
    */
    public void thermostatException(Exception e);

} // interface
