/*
 * Parses the NUMBER_OF_PROCESSORS environment variable. An unset, non-numeric or non-positive
 * value falls back to the processor count the Java runtime reports.
 */
package jalvazo.com.cpu;

// reads the variable NUMBER_OF_PROCESSORS.
public class WindowsCPUInfo extends CPUInfo {

    protected WindowsCPUInfo() {
        super();
    }

    @Override
    protected int countNumCPUs() {
        int numCPUs = 0;
        try {
            String value = System.getenv("NUMBER_OF_PROCESSORS");
            numCPUs = value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return numCPUs > 0 ? numCPUs : Runtime.getRuntime().availableProcessors();
    }
}
