/*
 * Gathers three host identity strings: a host name, a 12-character code and a user name. Each is
 * cached in a field of a lazily created singleton. Each getter tries a platform-specific source
 * first (hostname, whoami, a flex executable, ifconfig or ipconfig run as a child process) and
 * falls back or retries while the cached value is missing or malformed. Every child process gets
 * WAITING_TIME milliseconds; a timeout or nonzero exit leaves the field as it was. An exception
 * while running one prints a trace and resets that field to null instead of propagating.
 */
package jalvazo.com.license;

import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HostData {

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static HostData instance;

    /**
     * Milliseconds a child process may run before it is killed, here 2.5 seconds.
     */
    private static final long WAITING_TIME = 2500;

    public static HostData getInstance() {
        if (instance == null) {
            instance = new HostData();
        }
        return instance;
    }

    /**
     * Null or empty means unresolved, so getName tries its sources again on the next call.
     */
    private String name = null;

    /**
     * getCode keeps recomputing this only while hasCorrectCode rejects it.
     */
    private String code = null;

    private String user = null;

    private HostData() {
    }

    /**
     * On Linux the hostname command is tried first; if it yields nothing, or on other platforms,
     * the InetAddress lookup fills the gap. Once a non-empty name is cached, neither source runs
     * again.
     */
    public String getName() {
        if (Environments.isLinux()) {
            if (name == null || name.isEmpty()) {
                this.createNameByHostname();
            }
        }

        if (name == null || name.isEmpty()) {
            this.createNameNormally();
        }

        return name;
    }

    /**
     * A failed lookup only prints a trace, so name keeps whatever it held before.
     */
    private void createNameNormally() {
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            if (inetAddress != null) {
                name = inetAddress.getHostName();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (name != null) {
            name = name.trim();
        }
    }

    /**
     * Keeps the first non-blank line of the hostname command's standard output.
     */
    private void createNameByHostname() {
        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder("hostname");
            Process process = builder.start();
            int endCode = -1;

            // The reader decodes stdout in the platform default charset and is closed in the
            // finally block on every path.
            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);

            // On timeout each pipe is closed with errors ignored, the process is destroyed
            // normally and then forcibly, and name is left unchanged.
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                }

                process.destroy();
                process.destroyForcibly();
                return;
            }

            endCode = process.exitValue();

            if (endCode != 0) {
                return;
            }

            // Blank lines are skipped and the first line with text wins, e.g. "  box01" becomes
            // "box01".
            for (String line = null; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                name = line;
                break;
            }
        } catch (Exception e) {
            name = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (name != null) {
            name = name.trim();
        }
    }

    /**
     * With the FlexNetLicense subclass, the flex executable runs first in its newer output mode
     * and, if the result is still rejected, in the older key-value mode. On macOS interfaces en0
     * to en9 are queried in order until one gives a valid code; elsewhere ifconfig or ipconfig
     * runs once. The return value may be null or a value hasCorrectCode rejects.
     */
    public String getCode() {
        if (License.getInstance().withFlexNet()) {
            if (!this.hasCorrectCode()) {
                this.createCodeByExec("advanceLCG", false);
            }
            if (!this.hasCorrectCode()) {
                this.createCodeByExec("advanceLCG", true);
            }

        } else if (Environments.isMac()) {
            // Example: if en0 yields nothing but en1 prints an address, the check at i = 2 passes
            // and the loop stops.
            for (int i = 0; i < 10; i++) {
                if (this.hasCorrectCode()) {
                    break;
                }

                this.createCodeByIfconfig("en" + i);
            }

        } else {
            if (!this.hasCorrectCode()) {
                this.createCodeByIfconfig(null);
            }
        }

        return code;
    }

    /**
     * Accepts exactly 12 characters, each a digit or uppercase letter: "A1B2C3D4E5F6" passes,
     * while "a1b2c3d4e5f6" or an 11-character value fails. A MAC address with its separators
     * removed has exactly 12.
     */
    private boolean hasCorrectCode() {
        if (code == null || code.isEmpty()) {
            return false;
        }

        int size = code.length();
        if (size != 12) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            char c = code.charAt(i);
            if (Character.isDigit(c) || Character.isUpperCase(c)) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * The executable path is exec.WIN/flex/<name>.exe or exec.LINUX/flex/<name>, resolved against
     * the working directory. On other platforms, or if the file is missing or not executable, code
     * stays unchanged.
     */
    private void createCodeByExec(String exeName, boolean oldAdvanceLCG) {
        exeName = exeName == null ? null : exeName.trim();
        if (exeName == null || exeName.isEmpty()) {
            return;
        }
 
        String lmhostidPath = null;
        if (Environments.isWindows()) {
            File execDir = new File("exec.WIN");
            File flexDir = new File(execDir, "flex");
            lmhostidPath = new File(flexDir, exeName + ".exe").getAbsolutePath();

        } else if (Environments.isLinux()) {
            File execDir = new File("exec.LINUX");
            File flexDir = new File(execDir, "flex");
            lmhostidPath = new File(flexDir, exeName).getAbsolutePath();
        }
        if (lmhostidPath == null || lmhostidPath.isEmpty()) {
            return;
        }

        File lmhostidFile = new File(lmhostidPath);
        try {
            if (!lmhostidFile.isFile() || !lmhostidFile.canExecute()) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder(lmhostidPath);
            Process process = builder.start();
            int endCode = -1;

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);

            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                }

                process.destroy();
                process.destroyForcibly();
                return;
            }

            endCode = process.exitValue();

            if (endCode != 0) {
                return;
            }

            // Older mode: a line is split at ':' or '=' followed by one whitespace, so "Host ID:
            // 0a1b2c3d4e5f" gives that key and value. A later matching line overwrites an earlier
            // one.
            if (oldAdvanceLCG) {
                for (String line = null; (line = reader.readLine()) != null;) {
                    line = line.trim();

                    String key = null;
                    String value = null;

                    String[] strList = line.split("[\\s]*[:=][\\s]");
                    if (strList != null && strList.length > 1) {
                        key = strList[0];
                        key = key == null ? null : key.trim();

                        value = strList[1];
                        value = value == null ? null : value.trim();
                    }

                    if (key == null) {
                        continue;
                    }

                    if (key.equalsIgnoreCase("Host ID")) {
                        if (value == null || value.isEmpty()) {
                            continue;
                        }

                        code = value;
                    }
                }

            } else {
                // Newer mode: 12 word characters following a quote, whitespace or '=' are taken,
                // e.g. "HOSTID=0a1b2c3d4e5f" gives "0a1b2c3d4e5f". The last matching line wins.
                Pattern pattern = Pattern.compile("(?<=[\"\\s=])\\w{12}");

                for (String line = null; (line = reader.readLine()) != null;) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        code = matcher.group();
                    }
                }
            }

        } catch (Exception e) {
            code = null;
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Upper-casing lets lowercase hex from either mode pass hasCorrectCode.
        if (code != null) {
            code = code.trim();
        }

        if (code != null && !code.isEmpty()) {
            code = code.toUpperCase();
        }
    }

    /**
     * name selects one interface for ifconfig; on Windows it is ignored and ipconfig /all is run
     * instead.
     */
    private void createCodeByIfconfig(String name) {
        BufferedReader reader = null;

        try {
            ProcessBuilder builder = null;

            if (Environments.isWindows()) {
                builder = new ProcessBuilder("ipconfig", "/all");

            } else if (name != null && !name.isEmpty()) {
                builder = new ProcessBuilder("ifconfig", name);

            } else {
                builder = new ProcessBuilder("ifconfig");
            }

            Process process = builder.start();
            int endCode = -1;

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);

            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                }

                process.destroy();
                process.destroyForcibly();
                return;
            }

            endCode = process.exitValue();

            if (endCode != 0) {
                return;
            }

            // ipconfig prints MAC addresses with dashes and ifconfig with colons; each pattern
            // matches six two-character groups.
            Pattern pattern = null;
            if (Environments.isWindows()) {
                pattern = Pattern.compile("\\w{2}-\\w{2}-\\w{2}-\\w{2}-\\w{2}-\\w{2}");
            } else {
                pattern = Pattern.compile("\\w{2}:\\w{2}:\\w{2}:\\w{2}:\\w{2}:\\w{2}");
            }

            // The first matching line wins once its separators are stripped, e.g.
            // "00:1a:2b:3c:4d:5e" becomes "001a2b3c4d5e", upper-cased below.
            for (String line = null; (line = reader.readLine()) != null;) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String value = matcher.group();
                    if (value == null) {
                        value = null;
                    } else {
                        value = value.replaceAll("[-:]", "");
                    }
                    code = value;

                    if (code == null || code.isEmpty()) {
                        continue;
                    }

                    break;
                }
            }

        } catch (Exception e) {
            code = null;
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (code != null) {
            code = code.trim();
        }

        if (code != null && !code.isEmpty()) {
            code = code.toUpperCase();
        }
    }

    /**
     * Same order as getName: whoami on Linux, then the user.name system property if the value is
     * still empty.
     */
    public String getUser() {
        if (Environments.isLinux()) {
            if (user == null || user.isEmpty()) {
                this.createUserByWhoami();
            }
        }

        if (user == null || user.isEmpty()) {
            this.createUserNormally();
        }

        return user;
    }

    /**
     * Under a security manager getProperty can throw; the trace is printed and user keeps its
     * previous value.
     */
    private void createUserNormally() {
        try {
            user = System.getProperty("user.name", null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (user != null) {
            user = user.trim();
        }
    }

    /**
     * Runs whoami with the same timeout, cleanup and first-non-blank-line rule as
     * createNameByHostname.
     */
    private void createUserByWhoami() {
        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder("whoami");
            Process process = builder.start();
            int endCode = -1;

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);

            if (!isEnded) {
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                }

                process.destroy();
                process.destroyForcibly();
                return;
            }

            endCode = process.exitValue();

            if (endCode != 0) {
                return;
            }

            for (String line = null; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                user = line;
                break;
            }
        } catch (Exception e) {
            user = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (user != null) {
            user = user.trim();
        }
    }
}
