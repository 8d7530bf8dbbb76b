/*
 * Builds a thermostat from a temporary properties file that LuxThermostat reads, and wires a
 * LuxSerial over it. The constructor writes the file, points the thermostat.file system property
 * at it and only then asks for the default adapter, which reads that property. set and ready
 * change the in-memory state and rewrite the whole file, which the adapter reads again at each
 * switch access, so a running test sees the changes.
 */
import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer12;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

//============================================================================
/** A stand-in thermostat file that a test writes, with a LuxSerial wired
 * over it as ThermostatServer wires it.
*/
class StandIn
{
    /**
     * These addresses are written as serial.in, serial.out and serial.status; LuxThermostat throws
     * "No device" for any address the file doesn't name.
     */
    static final String IN = "A100000000000012";
    static final String OUT = "A200000000000012";
    static final String STATUS = "A300000000000012";

    final File file;
    final DSPortAdapter adapter;
    final LuxSerial serial;
    /**
     * A TreeMap keeps the lines in ascending address order, and setting an address again replaces
     * its byte.
     */
    private final Map<Integer, Integer> registers = new TreeMap<>();
    private boolean ready = true;

    //------------------------------------------------------------------------
    /** @param registers pairs of read address and register byte
    */
    StandIn(int... registers) throws IOException
    {
        file = File.createTempFile("thermostat", ".properties");
        file.deleteOnExit();
        set(registers);
        // Must come before getDefaultAdapter, which reads the property; it stays set for later
        // tests and processes in this JVM.
        System.setProperty("thermostat.file", file.getPath());
        adapter = OneWireAccessProvider.getDefaultAdapter();
        serial = new LuxSerial(new OneWireContainer12(adapter, IN),
                               new OneWireContainer12(adapter, OUT),
                               new OneWireContainer12(adapter, STATUS));
    }

    //------------------------------------------------------------------------
    /** Set pairs of read address and register byte, and write the file.
    */
    void set(int... pairs) throws IOException
    {
        // Expects an even count; an odd last value makes pairs[i + 1] throw before the file is
        // rewritten, leaving the earlier pairs in the map only.
        for (int i = 0; i < pairs.length; i += 2)
            registers.put(pairs[i], pairs[i + 1]);
        write();
    }

    //------------------------------------------------------------------------
    /** Make the thermostat ready or not, and write the file.
    */
    void ready(boolean ready) throws IOException
    {
        this.ready = ready;
        write();
    }

    //------------------------------------------------------------------------
    private void write() throws IOException
    {
        StringBuilder text = new StringBuilder("serial.in=" + IN + "\nserial.out=" + OUT
                                               + "\nserial.status=" + STATUS + "\nready=" + ready + "\n");
        for (Map.Entry<Integer, Integer> register : registers.entrySet())
            text.append(String.format("0x%02X=0x%02X%n", register.getKey(), register.getValue()));
        // Writing a side file and then moving it atomically over the old one means a reader in
        // another thread or process sees either the whole old file or the whole new one, never a
        // half-written one.
        File next = new File(file.getPath() + ".new");
        Files.writeString(next.toPath(), text);
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
    }
}
