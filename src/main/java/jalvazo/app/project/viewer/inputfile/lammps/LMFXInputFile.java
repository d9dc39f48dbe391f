/*
 * Builds the LAMMPS input-file view: the base class gets a new LMFXInputFileController for the
 * project and loads NLFXInputFile.fxml with it.
 */
package jalvazo.app.project.viewer.inputfile.lammps;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.project.lammps.LMProject;

import java.io.IOException;

public class LMFXInputFile extends NLFXInputFile<LMFXInputFileController> {

    public LMFXInputFile(NLFXProjectController projectController, LMProject project) throws IOException {
        super("NLFXInputFile.fxml", new LMFXInputFileController(projectController, project));
    }
}
