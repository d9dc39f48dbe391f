/*
 * Shows the project's LAMMPS input as text in inputArea and writes edits back. Reload copies
 * input.toString() into the area. Upload passes the area's text to updateInputData, saves the
 * input through the project, then reloads. The area therefore ends up showing the input as it
 * renders after the update, not the text as typed.
 */
package jalvazo.app.project.viewer.inputfile.lammps;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFileController;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.lammps.LMProject;

import java.net.URL;
import java.util.ResourceBundle;

// the input script of LAMMPS as text: Upload makes the text the project's input (kept in the project folder)
public class LMFXInputFileController extends NLFXInputFileController<LMProject> {

    public LMFXInputFileController(NLFXProjectController projectController, LMProject project) {
        super(projectController, project);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        if (this.inputArea != null) {
            this.inputArea.setWrapText(false);
        }
        // FXML has injected inputArea before initialize runs, so the area is filled once at load;
        // a null area or null input leaves it empty.
        this.actionOnReloadButton();
    }

    @Override
    protected void attachProject() {
        // the input changes only through this view
    }

    @Override
    protected void detachProject() {
        // nothing is attached
    }

    @Override
    protected void actionOnReloadButton() {
        LMInput input = this.project.getInput();
        if (this.inputArea != null && input != null) {
            this.inputArea.setText(input.toString());
        }
    }

    @Override
    protected void actionOnUploadButton() {
        LMInput input = this.project.getInput();
        String text = this.inputArea == null ? null : this.inputArea.getText();
        // Nothing is updated or saved without an input or a text area; an empty text still goes
        // through.
        if (input == null || text == null) {
            return;
        }

        input.updateInputData(text);
        this.project.saveInput();
        this.actionOnReloadButton();
    }
}
