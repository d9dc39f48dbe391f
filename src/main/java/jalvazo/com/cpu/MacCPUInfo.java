/*
 * Runs sysctl -n hw.ncpu with its error output merged into standard output, and parses the first
 * line as the CPU count. Any failure, or a line that isn't a number, leaves zero, and the
 * runtime's processor count is used instead.
 */
package jalvazo.com.cpu;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// asks sysctl for hw.ncpu.
public class MacCPUInfo extends CPUInfo {

    protected MacCPUInfo() {
        super();
    }

    @Override
    protected int countNumCPUs() {
        int numCPUs = 0;
        try {
            Process process = new ProcessBuilder("sysctl", "-n", "hw.ncpu").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                numCPUs = line == null ? 0 : Integer.parseInt(line.trim());
            }
            // Waits for sysctl to exit only after its output has been read, so the child process
            // is reaped.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return numCPUs > 0 ? numCPUs : Runtime.getRuntime().availableProcessors();
    }
}
