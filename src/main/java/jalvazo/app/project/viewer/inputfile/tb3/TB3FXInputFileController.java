/*
 * Shows the project's current TB3 input as text in an editable area, redraws it after resolving
 * the project's inputs, and parses edited text back into the same input object. While attached,
 * the project notifies this controller through TB3InputModeChanged, and each mode change takes the
 * same path as the reload button. Every action returns early when the FXML text area was not
 * injected or the project has no current TB3 input.
 */
package jalvazo.app.project.viewer.inputfile.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFileController;
import jalvazo.input.qe.QEInput;
import jalvazo.project.tb3.TB3InputMode;
import jalvazo.project.tb3.TB3InputModeChanged;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

public class TB3FXInputFileController extends NLFXInputFileController<TB3Project> implements TB3InputModeChanged {

    public TB3FXInputFileController(NLFXProjectController projectController, TB3Project project) {
        super(projectController, project);
    }

    protected void attachProject() {
        // Registers this controller for input-mode notifications; detachProject removes the same
        // listener, so a detached controller no longer reloads on mode changes.
        this.project.addOnInputModeChanged(this);
    }

    protected void detachProject() {
        this.project.removeOnInputModeChanged(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Runs after the base initialize, so the area is filled only once the inherited setup has
        // finished.
        this.setupInputArea();
    }

    private void setupInputArea() {
        if (this.inputArea == null) {
            return;
        }
        this.inputArea.setWrapText(false);

        QEInput tb3Input = this.project.getTB3InputCurrent();
        if (tb3Input != null) {
            this.inputArea.setText(tb3Input.toString());
        }
    }

    @Override
    protected void actionOnReloadButton() {
        if (this.inputArea == null) {
            return;
        }

        QEInput tb3Input = this.project.getTB3InputCurrent();
        if (tb3Input != null) {
            // Inputs are resolved before the text is rendered, so the area shows the resolved
            // state of the same input object rather than its earlier text.
            this.project.resolveInputs();
            this.inputArea.setText(tb3Input.toString());
        }
    }

    @Override
    protected void actionOnUploadButton() {
        if (this.inputArea == null) {
            return;
        }

        QEInput tb3Input = this.project.getTB3InputCurrent();
        if (tb3Input == null) {
            return;
        }

        String text = this.inputArea.getText();

        if (text == null) {
            return;
        }

        try {
            // If parsing throws IOException, resolveInputs and the refresh are skipped, so the
            // user's edited text stays in the area while the error dialog is shown.
            tb3Input.updateInputData(text);
            this.project.resolveInputs();
            this.inputArea.setText(tb3Input.toString());

        } catch (IOException e) {
            e.printStackTrace();
            showUploadError("The input is not uploaded.", e);
        }
    }

    /**
     * The new mode is not used directly; the reload path fetches the current TB3 input from the
     * project again.
     */
    public void onInputModeChanged(TB3InputMode inputMode) {
        this.actionOnReloadButton();
    }
}
