/*
 * Fills in the folders of the QE, LAMMPS and neural MD programs from subfolders of the working
 * folder named for the operating system, e.g. exec.LINUX/qe_parallel. A folder is set only when
 * its path holder has no path yet and the folder exists.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.path.LMPath;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.ProgramPath;
import jalvazo.com.path.QEPath;

import java.io.File;

public final class InitUtilBinaryPath {

	private InitUtilBinaryPath() {
		// NOP
	}

	// programs delivered with this program are used where the user has set no folder
	protected static void setBinaryPath() {
		String execName = null;
		if (Environments.isWindows()) {
			execName = "exec.WIN";
		} else if (Environments.isLinux()) {
			execName = "exec.LINUX";
		} else if (Environments.isMac()) {
			execName = "exec.MAC";
		} else {
			// An unrecognised system leaves all three paths as they are.
			return;
		}

		setDefaultPath(QEPath.getInstance(), new File(execName, "qe_parallel"));
		setDefaultPath(LMPath.getInstance(), new File(execName, "lammps_parallel"));
		setDefaultPath(NMDPath.getInstance(), new File(execName, "neuralmd"));
	}

	private static void setDefaultPath(ProgramPath programPath, File directory) {
		if (programPath.getPath() == null && directory.isDirectory()) {
			programPath.setPath(directory.getAbsolutePath());
		}
	}
}
