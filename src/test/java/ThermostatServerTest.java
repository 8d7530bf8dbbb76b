/*
 * Runs ThermostatServer as a separate process, using the same java binary as the test and a
 * classpath relative to the working directory. It passes a StandIn file through -Dthermostat.file
 * and reads the merged output line by line, then requests termination and waits for the shutdown
 * message.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

//============================================================================
/** ThermostatServer run as a user runs it, in its own process.
*/
public class ThermostatServerTest
{
    //------------------------------------------------------------------------
    private Process start(String file, String... addresses) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dthermostat.file=" + file, "-cp", "target/classes", "ThermostatServer"));
        command.addAll(List.of(addresses));
        // Standard error is merged into standard output, so one reader sees both the usage message
        // and the updates.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    //------------------------------------------------------------------------
    @Test(timeout = 30000)
    public void printsUpdatesUntilStopped() throws Exception
    {
        StandIn thermostat = new StandIn(0x8C, 0x98, 0x88, 0x9D, 0x12, 0x59,
                                         0x14, 0x23, 0x0F, 0x05, 0x24, 0x02);
        Process server = start(thermostat.file.getPath(), StandIn.IN, StandIn.OUT, StandIn.STATUS);
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = output.readLine();
        while (!line.equals("update: day=5 23:59 ambient=70.0 set=71 running=true mode=0"))
            line = output.readLine();

        // A normal termination request runs the server's shutdown hook, which calls killMonitor;
        // the listener then prints the exception carrying "Server going down".
        server.toHandle().destroy();
        while (!line.contains("Server going down"))
            line = output.readLine();
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
    }

    //------------------------------------------------------------------------
    @Test
    public void refusesMissingAddresses() throws Exception
    {
        // With one address, main exits with status 2 before asking for an adapter, so the file
        // name is never read.
        Process server = start("none", StandIn.IN);
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertNotEquals(0, server.exitValue());
    }
}
