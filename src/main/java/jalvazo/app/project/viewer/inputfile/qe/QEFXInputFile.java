/*
 * Builds the Quantum ESPRESSO input-file view from its own QEFXInputFile.fxml, looked for beside
 * this class, then beside NLFXInputFile.
 */
package jalvazo.app.project.viewer.inputfile.qe;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.project.qe.QEProject;

import java.io.IOException;

public class QEFXInputFile extends NLFXInputFile<QEFXInputFileController> {

	public QEFXInputFile(NLFXProjectController projectController, QEProject project) throws IOException {
		super("QEFXInputFile.fxml", new QEFXInputFileController(projectController, project));
	}
}
