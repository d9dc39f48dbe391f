/*
 * Builds the TB3 input-file view by pairing the TB3FXInputFile.fxml layout with a new controller
 * bound to the given project controller and TB3 project.
 */
package jalvazo.app.project.viewer.inputfile.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

public class TB3FXInputFile extends NLFXInputFile<TB3FXInputFileController> {

    public TB3FXInputFile(NLFXProjectController projectController, TB3Project project) throws IOException {
        super("TB3FXInputFile.fxml", new TB3FXInputFileController(projectController, project));
    }
}
