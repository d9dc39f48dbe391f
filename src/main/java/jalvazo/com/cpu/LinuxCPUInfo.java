/*
 * Counts the lines of /proc/cpuinfo that read "processor", then optional blanks, then a colon. If
 * the file can't be read or holds no such line, the count falls back to the processor count the
 * Java runtime reports.
 */
package jalvazo.com.cpu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

// counts the "processor" entries of /proc/cpuinfo.
public class LinuxCPUInfo extends CPUInfo {

    private static final Path CPUINFO_PATH = Paths.get("/proc/cpuinfo");

    protected LinuxCPUInfo() {
        super();
    }

    @Override
    protected int countNumCPUs() {
        int numCPUs = 0;
        try {
            List<String> lines = Files.readAllLines(CPUINFO_PATH);
            for (String line : lines) {
                // "processor\t: 3" counts, while a line such as "processor_id: 1" does not,
                // because its remainder starts with "_".
                if (line.startsWith("processor") && line.substring("processor".length()).trim().startsWith(":")) {
                    numCPUs++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return numCPUs > 0 ? numCPUs : Runtime.getRuntime().availableProcessors();
    }
}
