package jalvazo.app;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.file.Files;

public final class InitUtilSystemFiles {

	// the system folder of older versions, in the user's home
	private static final String OLD_SYSTEM_NAME = ".nanolabo";

	private InitUtilSystemFiles() {
		// NOP
	}

	// moves the files of the old system folder into the system folder (files already there are kept)
	protected static void moveSystemFiles() {
		File oldDir = new File(System.getProperty("user.home"), OLD_SYSTEM_NAME);
		File[] files = oldDir.isDirectory() ? oldDir.listFiles() : null;
		if (files == null) {
			return;
		}

		String systemPath = Environments.getSystemPath();
		if (systemPath == null || systemPath.isEmpty()) {
			return;
		}

		for (File file : files) {
			File dstFile = new File(systemPath, file.getName());
			if (dstFile.exists()) {
				continue;
			}

			try {
				Files.move(file.toPath(), dstFile.toPath());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String[] names = oldDir.list();
		if (names != null && names.length < 1) {
			oldDir.delete();
		}
	}
}
