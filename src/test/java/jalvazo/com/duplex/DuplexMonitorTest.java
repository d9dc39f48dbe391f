/*
 * Checks that DuplexMonitor tells a second running copy that another copy is already running. This
 * JVM initializes first, then a child JVM runs main and prints what it sees.
 */
package jalvazo.com.duplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import jalvazo.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DuplexMonitorTest {

    // the second copy of the program
    public static void main(String[] args) {
        // Prints without a newline, so the parent can compare the output exactly.
        DuplexMonitor.initialize();
        System.out.print(DuplexMonitor.getInstance().mayDuplex());
    }

    @Test
    void tellsThatAnotherCopyRuns() throws Exception {
        File home = TestEnv.home();
        DuplexMonitor.initialize();
        assertFalse(DuplexMonitor.getInstance().mayDuplex());

        // The child gets the same class path and user.home as this test, so it looks at the same
        // home as the first copy.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home.getPath(),
                DuplexMonitorTest.class.getName()).start();
        assertEquals("true", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, process.waitFor());
    }
}
