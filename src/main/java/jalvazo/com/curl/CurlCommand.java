/*
 * Reads and writes the curl program name and its global options in the shared settings from
 * Environments.getProp(), which saves itself on each change. Values are trimmed, and a blank value
 * removes the key instead of being stored. So getCommand falls back to curl.exe on Windows and
 * curl elsewhere, and getOptions returns null.
 */
package jalvazo.com.curl;

import jalvazo.com.env.Environments;
import jalvazo.com.str.SmartSplitter;

/**
 * The curl program and its global options, kept in the settings.
 */
final class CurlCommand {

    private static final String PROP_COMMAND = "curl_command";

    private static final String PROP_OPTIONS = "curl_options";

    /**
     * Created lazily by getInstance and holds no state of its own, so every getter reads the
     * settings afresh.
     */
    private static CurlCommand instance = null;

    public static CurlCommand getInstance() {
        if (instance == null) {
            instance = new CurlCommand();
        }
        return instance;
    }

    private CurlCommand() {
    }

    public String getCommand() {
        String command = Environments.getProp().getProperty(PROP_COMMAND, null);
        command = command == null ? null : command.trim();
        if (command == null || command.isEmpty()) {
            return Environments.isWindows() ? "curl.exe" : "curl";
        }

        return command;
    }

    public void setCommand(String command) {
        command = command == null ? null : command.trim();
        if (command == null || command.isEmpty()) {
            Environments.getProp().removeProperty(PROP_COMMAND);
        } else {
            Environments.getProp().setProperty(PROP_COMMAND, command);
        }
    }

    public String[] getOptions() {
        String options = Environments.getProp().getProperty(PROP_OPTIONS, null);
        options = options == null ? null : options.trim();
        if (options == null || options.isEmpty()) {
            return null;
        }

        // The trimmed string goes to SmartSplitter.split, and its array is returned as the option
        // arguments.
        return SmartSplitter.split(options);
    }

    public void setOptions(String options) {
        options = options == null ? null : options.trim();
        if (options == null || options.isEmpty()) {
            Environments.getProp().removeProperty(PROP_OPTIONS);
        } else {
            Environments.getProp().setProperty(PROP_OPTIONS, options);
        }
    }
}
