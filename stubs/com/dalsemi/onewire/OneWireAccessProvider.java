package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;
import java.io.File;
import standin.LuxThermostat;

//===========================================================================
/** Replacement for the 1-Wire API for Java, which no registry here serves:
 * hands out the adapter. Its net is the stand-in thermostat of the file that
 * the system property thermostat.file names, stubs/thermostat.properties by
 * default.
*/
public class OneWireAccessProvider
{
    //-----------------------------------------------------------------------
    /** @return the adapter of the default 1-Wire net
    */
    public static DSPortAdapter getDefaultAdapter()
    {
        return new LuxThermostat( new File(
            System.getProperty( "thermostat.file", "stubs/thermostat.properties" ) ) );
    }
}
