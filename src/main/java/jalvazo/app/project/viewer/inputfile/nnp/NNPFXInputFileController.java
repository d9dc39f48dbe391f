/*
 * Shows the project's NNP input as editable text and keeps that text in step with the input's
 * namelist. A listener on each namelist value reloads the text. Upload parses the text into the
 * input and saves it. Detach removes the listeners that attach registered. The FXML loader calls
 * initialize, which wires this together and fills the text for the first time.
 */
package jalvazo.app.project.viewer.inputfile.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFileController;
import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueListener;
import jalvazo.project.nnp.NNPProject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;

// the input of sannp as text; Upload makes the text the input of the project (kept in its folder)
public class NNPFXInputFileController extends NLFXInputFileController<NNPProject> {

    private QEValueListener valueListener;

    /**
     * Holds the names registered by attachProject, so detachProject removes exactly those
     * listeners.
     */
    private List<String> listenedNames;

    public NNPFXInputFileController(NLFXProjectController projectController, NNPProject project) {
        super(projectController, project);

        // One listener instance serves every value, so the same object can be removed later.
        // Platform.runLater defers the reload to the JavaFX application thread, whichever thread
        // changed the value.
        this.valueListener = value -> Platform.runLater(() -> this.actionOnReloadButton());
        this.listenedNames = new ArrayList<>();
    }

    // the text follows the values that the editor changes
    @Override
    protected void attachProject() {
        NNPInput input = this.project.getNNPInput();
        for (QEValue value : input.getNamelist().listValues()) {
            input.getNamelist().addListener(value.getName(), this.valueListener);
            this.listenedNames.add(value.getName());
        }
    }

    @Override
    protected void detachProject() {
        NNPInput input = this.project.getNNPInput();
        for (String name : this.listenedNames) {
            input.getNamelist().removeListener(name, this.valueListener);
        }
        // The list is cleared so a second detach removes nothing and a later attach starts from
        // empty.
        this.listenedNames.clear();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // super.initialize wires the buttons and calls attachProject before the first fill below.
        super.initialize(location, resources);

        if (this.inputArea != null) {
            this.inputArea.setWrapText(false);
        }
        this.actionOnReloadButton();
    }

    @Override
    protected void actionOnReloadButton() {
        if (this.inputArea != null) {
            this.inputArea.setText(this.project.getNNPInput().toString());
        }
    }

    @Override
    protected void actionOnUploadButton() {
        String text = this.inputArea == null ? null : this.inputArea.getText();
        if (text == null) {
            return;
        }

        try {
            // If parsing throws, saveNNPInput is skipped and the edited text stays in the area for
            // correction.
            this.project.getNNPInput().updateInputData(text);
            this.project.saveNNPInput();
            // After a successful save, the typed text is replaced by the input's own toString
            // form.
            this.actionOnReloadButton();

        } catch (IOException e) {
            showUploadError("The input is not correct.", e);
        }
    }
}
