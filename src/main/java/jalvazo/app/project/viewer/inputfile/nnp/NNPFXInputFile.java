/*
 * Builds the NNP input-file view: the base class gets a new NNPFXInputFileController for the
 * project and loads NLFXInputFile.fxml with it.
 */
package jalvazo.app.project.viewer.inputfile.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.project.nnp.NNPProject;

import java.io.IOException;

public class NNPFXInputFile extends NLFXInputFile<NNPFXInputFileController> {

    public NNPFXInputFile(NLFXProjectController projectController, NNPProject project) throws IOException {
        super("NLFXInputFile.fxml", new NNPFXInputFileController(projectController, project));
    }
}
