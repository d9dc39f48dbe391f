/*
 * Edits the connection settings of the server being edited. setupTab loads the FXML with this
 * object as controller and binds each text field to an SSHData setter; every change is trimmed and
 * passed to edit, which does nothing while the updating flag is set or when there is no editor.
 * updateTab fills the controls from the data under that flag and then refreshes the warning
 * styles. testConnection runs the server's test on a background thread and shows the result on the
 * JavaFX thread.
 */
package jalvazo.app.ssh;

import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

// the tab of the connection of a server: host, port, user, key or password, work folder, offline downloading; and its test.
public class SSHServerTab extends SSHTab {

	@FXML
	private TextField hostField;

	@FXML
	private TextField portField;

	@FXML
	private TextField userField;

	@FXML
	private TextField keyField;

	@FXML
	private TextField passField;

	@FXML
	private TextField workField;

	@FXML
	private CheckBox offlineCheck;

	@FXML
	private TextField intervalField;

	@FXML
	private Button testButton;

	@FXML
	private Label testLabel;

	private boolean updating;

	public SSHServerTab(NLFXSSHDialog dialog) {
		super(dialog, false);
		this.updating = false;
	}

	@Override
	protected void setupTab() {
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("SSHServerTab.fxml"));
		loader.setController(this);
		try {
			this.dialog.addTab("Server", loader.load());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		this.bind(this.hostField, (data, text) -> {
			// An empty host is not stored, so the data keeps its last nonempty host while the
			// field shows empty in error style.
			if (!text.isEmpty()) {
				data.setHost(text);
			}
		});
		// A port that is not an integer stores 22, e.g. "ssh" saves 22 while the field is styled
		// as an error.
		this.bind(this.portField, (data, text) -> data.setPort(toInt(text, 22)));
		this.bind(this.userField, SSHData::setUser);
		this.bind(this.keyField, SSHData::setKeyPath);
		this.bind(this.passField, SSHData::setPassword);
		this.bind(this.workField, SSHData::setWorkDir);
		// Text that is not a number stores 0.0 and negatives are clamped, e.g. "-5" saves 0.0.
		this.bind(this.intervalField, (data, text) -> data.setDownloadMinutes(Math.max(0.0, toDouble(text, 0.0))));
		// Goes through edit so that setSelected in updateTab does not write back.
		this.offlineCheck.selectedProperty().addListener((o, oldValue, newValue) -> this.edit(data -> data.setAlwaysOffline(newValue)));
		this.testButton.setOnAction(event -> this.testConnection());
	}

	private void bind(TextInputControl control, BiConsumer<SSHData, String> setter) {
		control.textProperty().addListener((o, oldValue, newValue) -> {
			// Null text becomes "", and all text is trimmed before the setter sees it.
			this.edit(data -> setter.accept(data, newValue == null ? "" : newValue.trim()));
			this.updateStatusOfTab();
		});
	}

	private void edit(Consumer<SSHData> editor) {
		SSHServerEditor serverEditor = this.getSSHServerEditor();
		if (!this.updating && serverEditor != null) {
			serverEditor.edit(editor);
		}
	}

	/**
	 * Text must not be null; surrounding spaces are trimmed, and only a NumberFormatException
	 * falls back to the default.
	 */
	static int toInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static double toDouble(String text, double defaultValue) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	protected void updateTab() {
		SSHData data = this.getSSHData();
		if (data == null) {
			return;
		}

		this.updating = true;
		this.hostField.setText(data.getHost());
		this.portField.setText(String.valueOf(data.getPort()));
		this.userField.setText(data.getUser());
		this.keyField.setText(data.getKeyPath());
		// A null password is shown as an empty field.
		this.passField.setText(data.getPassword() == null ? "" : data.getPassword());
		this.workField.setText(data.getWorkDir());
		this.offlineCheck.setSelected(data.isAlwaysOffline());
		this.intervalField.setText(String.valueOf(data.getDownloadMinutes()));
		// Clears the result of a test on previously shown data.
		this.testLabel.setText("");
		this.updating = false;
		this.updateStatusOfTab();
	}

	// marks what is missing: the host (refused when empty), the user and the work folder.
	@Override
	protected void updateStatusOfTabKernel() {
		this.hostField.setStyle(this.hostField.getText().trim().isEmpty() ? ERROR_STYLE : null);
		this.userField.setStyle(this.userField.getText().trim().isEmpty() ? WARNING_STYLE : null);
		this.workField.setStyle(this.workField.getText().trim().isEmpty() ? WARNING_STYLE : null);
		// The -1 fallback makes non-integers as well as zero or negative ports show as errors.
		this.portField.setStyle(toInt(this.portField.getText(), -1) > 0 ? null : ERROR_STYLE);
	}

	private void testConnection() {
		SSHServer server = this.getSSHServer();
		if (server == null) {
			return;
		}

		this.testLabel.setText("testing ...");
		// Disabled until the result arrives, so this button cannot start a second test meanwhile.
		this.testButton.setDisable(true);
		// The test runs off the JavaFX thread to keep the dialog responsive; the controls are
		// updated through runLater because they must be touched on the JavaFX thread.
		Thread thread = new Thread(() -> {
			boolean connected = server.testConnection();
			Platform.runLater(() -> {
				this.testLabel.setText(connected ? "connected" : "cannot connect");
				this.testLabel.setStyle(connected ? null : "-fx-text-fill: red");
				this.testButton.setDisable(false);
			});
		});
		// As a daemon, a test still running does not keep the JVM alive when the program exits.
		thread.setDaemon(true);
		thread.start();
	}
}
