/*
 * Edits the extra Java VM options for the next start, stored as a one-line file in the system
 * folder. initialize loads the file's trimmed text into the field. checkProperties requires every
 * whitespace-separated word to begin with '-', then launches this runtime's java with those
 * options and -version to see whether the VM starts. setProperties writes the text, or deletes the
 * file when the field yields no text.
 */
package jalvazo.app.javavm;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.env.Environments;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Options of the Java VM for the next start, kept as a java argument file "jvm.options" in the system folder:
 * the start passes it as "@file" to java (removed when there are no options).
 */
public class NLFXJavaVMSettingDialog extends NLFXSettingDialog {

	private static final String FILE_NAME = "jvm.options";

	@FXML
	private TextField optionsField;

	public NLFXJavaVMSettingDialog(NLFXMainController mainController) {
		super("Java VM");
	}

	private static File getOptionsFile() {
		String path = Environments.getSystemPath();
		// Null when the system path is unknown; every method then skips reading, writing and
		// deleting.
		return path == null ? null : new File(path, FILE_NAME);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		File file = getOptionsFile();
		try {
			if (file != null && file.isFile()) {
				setText(this.optionsField, Files.readString(file.toPath(), StandardCharsets.UTF_8).trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// each option starts with '-', and this Java accepts them all
	@Override
	protected String checkProperties() {
		String text = getText(this.optionsField);
		if (text == null) {
			return null;
		}

		List<String> command = new ArrayList<String>();
		command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
		// Words are split on runs of whitespace, so "-Xmx4g   -Xss2m" becomes the two options
		// -Xmx4g and -Xss2m.
		command.addAll(Arrays.asList(text.split("\\s+")));
		// Index 0 is the java executable itself, so only the user's words are checked.
		for (String option : command.subList(1, command.size())) {
			if (!option.startsWith("-")) {
				return "Options: " + option + " is not an option of Java VM.";
			}
		}

		// With -version the trial VM exits right after starting, so exit code 0 means it accepted
		// every option.
		command.add("-version");
		try {
			// Output is discarded so the child cannot block on a full pipe while this thread
			// waits.
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Waits at most 30 seconds; exitValue is only read after waitFor returned true, since
			// on a live process it would throw.
			if (process.waitFor(30L, TimeUnit.SECONDS) && process.exitValue() == 0) {
				return null;
			}
			// A launch that timed out or failed is killed before the error message is returned.
			process.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "Options: Java VM does not start with " + text + ".";
	}

	@Override
	protected void setProperties() {
		File file = getOptionsFile();
		String text = getText(this.optionsField);
		try {
			if (text != null && file != null) {
				// A line separator is appended after the text.
				Files.writeString(file.toPath(), text + System.lineSeparator(), StandardCharsets.UTF_8);
			} else if (file != null) {
				Files.deleteIfExists(file.toPath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
