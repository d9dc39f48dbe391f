package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;

import java.io.File;

public final class InitUtilCopyFiles {

	// folders delivered with the program (in the working folder) -> folders of the system
	private static final String PSEUDOS_NAME = "pseudos";

	private static final String FORCEFIELD_NAME = "forcefield";

	private InitUtilCopyFiles() {
		// NOP
	}

	protected static void copyFiles() {
		copyMissingFiles(new File(PSEUDOS_NAME), Environments.getFilePaths().getPseudosPath());
		copyMissingFiles(new File(FORCEFIELD_NAME), Environments.getFilePaths().getForceFieldPath());
	}

	// files the user already has (maybe edited) are not overwritten
	private static void copyMissingFiles(File srcDir, String dstPath) {
		File[] files = srcDir.isDirectory() ? srcDir.listFiles() : null;
		if (files == null || dstPath == null || dstPath.isEmpty()) {
			return;
		}

		for (File file : files) {
			File dstFile = new File(dstPath, file.getName());
			if (!dstFile.exists()) {
				FileTools.copyAllFiles(file, dstFile);
			}
		}
	}
}
