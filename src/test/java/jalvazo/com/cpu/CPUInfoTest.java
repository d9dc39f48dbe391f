/*
 * Checks that CPUInfo picks its Linux implementation, and that both it and Environments.getMaxCPUs
 * report the processor count that getconf gives.
 */
package jalvazo.com.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class CPUInfoTest {

    @Test
    void countsCPUsOfThisMachine() throws Exception {
        TestEnv.home();
        // getconf _NPROCESSORS_CONF prints the configured processor count on one line, and the
        // trimmed line is the expected value.
        Process process = new ProcessBuilder("getconf", "_NPROCESSORS_CONF").start();
        int expected;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            expected = Integer.parseInt(reader.readLine().trim());
        }

        assertTrue(CPUInfo.getInstance() instanceof LinuxCPUInfo);
        assertEquals(expected, CPUInfo.getInstance().getNumCPUs());
        assertEquals(expected, Environments.getMaxCPUs());
    }
}
