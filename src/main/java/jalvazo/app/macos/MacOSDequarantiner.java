/*
 * Checks for and removes the macOS quarantine extended attribute on the program's working folder
 * by running xattr as a child process. The singleton exists only on macOS. Each command is judged
 * by its exit code alone, within a ten-second limit.
 */
package jalvazo.app.macos;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

// removes the quarantine attribute that macOS puts on downloaded programs (from the program's folder)
public final class MacOSDequarantiner {

	private static final String ATTRIBUTE = "com.apple.quarantine";

	private static final long WAITING_TIME = 10L;

	private static MacOSDequarantiner instance = null;

	// null except on macOS
	public static synchronized MacOSDequarantiner getInstance() {
		// Stays null on other systems, so callers must check before use.
		if (instance == null && Environments.isMac()) {
			instance = new MacOSDequarantiner();
		}
		return instance;
	}

	private File directory;

	private MacOSDequarantiner() {
		this.directory = new File(".").getAbsoluteFile();
	}

	public boolean isQuarantined() {
		// xattr -p exits with zero only when the attribute is present.
		return execute("xattr", "-p", ATTRIBUTE, this.directory.getPath());
	}

	public boolean dequarantine() {
		// -dr deletes the attribute from the folder and from everything below it.
		return execute("xattr", "-dr", ATTRIBUTE, this.directory.getPath());
	}

	private static boolean execute(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			process.getInputStream().transferTo(OutputStream.nullOutputStream());
			// A command that outlasts the limit is killed and counts as failure.
			if (!process.waitFor(WAITING_TIME, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return false;
			}
			return process.exitValue() == 0;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
