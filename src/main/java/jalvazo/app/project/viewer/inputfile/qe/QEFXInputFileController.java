/*
 * Shows the project's current QE input as editable text, with a combo that picks which input mode
 * is shown. Choosing a mode sets it on the project. A consumer registered in attachProject reloads
 * the text on the JavaFX thread whenever the project reports a mode change. Upload parses the text
 * into the current input, has the project resolve its inputs, and shows the result. A parse error
 * raises a dialog instead.
 */
package jalvazo.app.project.viewer.inputfile.qe;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.input.qe.QEInputEditorActions;
import jalvazo.app.project.viewer.inputfile.NLFXInputFileController;
import jalvazo.input.qe.QEInput;
import jalvazo.project.qe.QEInputMode;
import jalvazo.project.qe.QEProject;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

// the input of the current input mode as text; Upload makes the text the input (the atoms follow), a malformed one is refused
public class QEFXInputFileController extends NLFXInputFileController<QEProject> {

	@FXML
	private ComboBox<QEInputMode> modeCombo;

	private Consumer<QEInputMode> onInputModeChanged;

	public QEFXInputFileController(NLFXProjectController projectController, QEProject project) {
		super(projectController, project);
		// Kept in a field so detachProject removes the same instance that attachProject added.
		this.onInputModeChanged = mode -> Platform.runLater(() -> this.actionOnReloadButton());
	}

	@Override
	protected void attachProject() {
		this.project.addOnInputModeChanged(this.onInputModeChanged);
	}

	@Override
	protected void detachProject() {
		this.project.removeOnInputModeChanged(this.onInputModeChanged);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		if (this.modeCombo != null) {
			// Projects flagged by QEInputEditorActions.showOnlyScfMenu get SCF as the only choice.
			if (QEInputEditorActions.isOnlyScfMenu(this.project.getParent())) {
				this.modeCombo.getItems().setAll(QEInputMode.SCF);
			} else {
				this.modeCombo.getItems().setAll(QEInputMode.values());
			}
			// If the stored mode is not offered, for example any mode other than SCF in an
			// SCF-only project, it falls back to SCF. This keeps the combo from holding a value
			// outside its items.
			if (!this.modeCombo.getItems().contains(this.project.getInputMode())) {
				this.project.setInputMode(QEInputMode.SCF);
			}
			this.modeCombo.setValue(this.project.getInputMode());
			// Added after setValue, so the initial selection does not call setInputMode a second
			// time.
			this.modeCombo.valueProperty().addListener((o, oldMode, mode) -> this.project.setInputMode(mode));
		}

		if (this.inputArea != null) {
			this.inputArea.setWrapText(false);
		}
		this.actionOnReloadButton();
	}

	@Override
	protected void actionOnReloadButton() {
		QEInput input = this.project.getQEInputCurrent();
		// A null current input leaves the previous text in place.
		if (this.inputArea != null && input != null) {
			this.inputArea.setText(input.toString());
		}
	}

	@Override
	protected void actionOnUploadButton() {
		QEInput input = this.project.getQEInputCurrent();
		String text = this.inputArea == null ? null : this.inputArea.getText();
		if (input == null || text == null) {
			return;
		}

		try {
			input.updateInputData(text);
			// resolveInputs runs only after a successful parse. The area then shows the input
			// re-printed from its parsed data.
			this.project.resolveInputs();
			this.inputArea.setText(input.toString());

		} catch (IOException e) {
			e.printStackTrace();
			showUploadError("The input is not uploaded.", e);
		}
	}
}
