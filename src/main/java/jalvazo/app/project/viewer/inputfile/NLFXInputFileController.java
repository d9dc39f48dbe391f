package jalvazo.app.project.viewer.inputfile;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.SubProject;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

// the current input of a calculation as text: Reload shows it anew, Upload makes the text the input
public abstract class NLFXInputFileController<P extends SubProject> implements Initializable {

	@FXML
	protected TextArea inputArea;

	@FXML
	private Button reloadButton;

	@FXML
	private Button uploadButton;

	protected P project;

	/**
	 * The controller is only checked for null, not kept; only the project is stored for
	 * subclasses.
	 */
	protected NLFXInputFileController(NLFXProjectController projectController, P project) {
		if (projectController == null) {
			throw new IllegalArgumentException("projectController is null.");
		}

		if (project == null) {
			throw new IllegalArgumentException("project is null.");
		}

		this.project = project;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Either button may be absent from the FXML, so only present ones get a handler.
		if (this.reloadButton != null) {
			this.reloadButton.setOnAction(event -> this.actionOnReloadButton());
		}

		if (this.uploadButton != null) {
			this.uploadButton.setOnAction(event -> this.actionOnUploadButton());
		}

		// This runs before the rest of a subclass's initialize, because subclasses call
		// super.initialize first.
		this.attachProject();
	}

	// called when the input file is no longer shown
	public void detach() {
		// Undoes attachProject so the project stops notifying this view.
		this.detachProject();
	}

	protected abstract void attachProject();

	protected abstract void detachProject();

	protected abstract void actionOnReloadButton();

	protected abstract void actionOnUploadButton();

	// the error of Upload: the header and the message of the error
	protected static void showUploadError(String header, Exception e) {
		Alert alert = new Alert(AlertType.ERROR);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);
		alert.setHeaderText(header);
		// The content is the exception's message, which may be null.
		alert.setContentText(e.getMessage());
		alert.show();
	}
}
