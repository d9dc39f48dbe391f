/*
 * Supplies the Quantum ESPRESSO tab's parts to ViewerActions: the QE sub-project of the project,
 * its icon, an input-file view and a run dialog. The item set and the result view are left to the
 * base class.
 */
package jalvazo.app.project.viewer.qe;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.inputfile.qe.QEFXInputFile;
import jalvazo.app.project.viewer.run.qe.QEFXRunDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.Project;
import jalvazo.project.qe.QEProject;

import java.io.IOException;

// the Quantum ESPRESSO tab: the items every kind has, the input file of the current input mode, run and result
public final class QEViewerActions extends ViewerActions<QEProject> {

	public QEViewerActions(Project project, NLFXProjectController controller) {
		super(project, controller);
	}

	@Override
	protected QEProject createSubProject() {
		return this.project == null ? null : this.project.getQEProject();
	}

	@Override
	protected NLFXViewerIcon createViewerIcon() {
		return new NLFXViewerIcon(SVGLibrary.SVGData.CALCULATOR, "Quantum ESPRESSO",
				NLFXViewerIcon.getColorStyle("white", "derive(steelblue, -20.0%)", "derive(gray, -14.0%)")) {
		};
	}

	@Override
	protected QEFXInputFile createInputFile(NLFXProjectController prjCon, QEProject subPrj) {
		// Without a controller or sub-project there is no input-file view.
		if (prjCon == null || subPrj == null) {
			return null;
		}

		try {
			return new QEFXInputFile(prjCon, subPrj);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected QEFXRunDialog createRunDialog(QEProject subPrj) {
		// Like the NNM tab, the dialog is given this object along with the sub-project.
		return subPrj == null ? null : new QEFXRunDialog(subPrj, this);
	}
}
