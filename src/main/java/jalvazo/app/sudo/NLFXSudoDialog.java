/*
 * Shows a password dialog for one shell command and, on OK, runs the command as root through sudo.
 * showAndSudo waits for the dialog; sudo then starts the process, feeds the password on standard
 * input, discards the output and waits at most SUDO_TIME seconds. The result is true only for exit
 * code 0.
 */
package jalvazo.app.sudo;

import jalvazo.app.NLFXMain;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

// runs a command as root through sudo, asking for the password
public class NLFXSudoDialog extends Dialog<ButtonType> implements Initializable {

	/**
	 * Seconds to wait for the command before it is killed.
	 */
	private static final long SUDO_TIME = 30L;

	@FXML
	private Label commandLabel;

	@FXML
	private PasswordField passField;

	private String command;

	public NLFXSudoDialog(String command) {
		super();

		// A null or whitespace-only command is refused at once; the command that is stored is
		// trimmed.
		if (command == null || command.isBlank()) {
			throw new IllegalArgumentException("command is empty.");
		}

		this.command = command.trim();

		DialogPane dialogPane = this.getDialogPane();
		NLFXMain.initializeStyleSheets(this);
		NLFXMain.initializeDialogOwner(this);

		this.setTitle("sudo");
		this.setHeaderText("Password of sudo is required.");

		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		Node node = null;
		try {
			node = this.createContent();

		} catch (Exception e) {
			node = new Label("ERROR: cannot show NLFXSudoDialog.");
			e.printStackTrace();
		}

		dialogPane.setContent(node);
	}

	private Node createContent() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXSudoDialog.fxml"));
		fxmlLoader.setController(this);
		return (Node) fxmlLoader.load();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		if (this.commandLabel != null) {
			this.commandLabel.setText("> sudo " + this.command);
		}
	}

	// true if the command ended with success
	public boolean showAndSudo() {
		Optional<ButtonType> optButtonType = this.showAndWait();
		// Cancel, closing the window or any other button returns false without running anything.
		if (optButtonType == null || !optButtonType.isPresent() || optButtonType.get() != ButtonType.OK) {
			return false;
		}

		String password = this.passField == null ? null : this.passField.getText();
		// A password field missing from the FXML, or left empty, sends an empty password.
		return sudo(this.command, password == null ? "" : password);
	}

	private static boolean sudo(String command, String password) {
		try {
			// -S makes sudo read the password from standard input, and -p "" empties its prompt.
			// sh -c lets the command use shell syntax, and error output is merged into the output.
			Process process = new ProcessBuilder("sudo", "-S", "-p", "", "sh", "-c", command).redirectErrorStream(true).start();
			// Closing stdin after the single line marks the end of input.
			try (OutputStream stream = process.getOutputStream()) {
				stream.write((password + "\n").getBytes(StandardCharsets.UTF_8));
			}

			// Reading the output to its end keeps the process from blocking on a full pipe.
			process.getInputStream().transferTo(OutputStream.nullOutputStream());
			if (!process.waitFor(SUDO_TIME, TimeUnit.SECONDS)) {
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
