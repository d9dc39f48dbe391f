/*
 * Supplies the ManyQE tab's parts to ViewerActions: the MQE sub-project of the project, its items,
 * icon, run dialog and result view. It returns null for the input file, so the tab has none of its
 * own. The run dialog's choice is acted on only when the dialog is hidden: a non-null RunEvent is
 * handed to a new RunAction built on the controller. The result view is built anew at each call
 * from the current sub-project and the given file list.
 */
package jalvazo.app.project.viewer.manyqe;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.NLFXViewerItem;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.app.project.viewer.result.manyqe.MQEFXResultView;
import jalvazo.app.project.viewer.run.RunAction;
import jalvazo.app.project.viewer.run.RunEvent;
import jalvazo.app.project.viewer.run.manyqe.MQEFXRunDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.Project;
import jalvazo.project.manyqe.MQEProject;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.ListView;

// the ManyQE tab: its Run item opens the run dialog of the multiple SCF, whose choice runs through RunAction;
// its result shows the energies of the geometries
public final class MQEViewerActions extends ViewerActions<MQEProject> {

	public MQEViewerActions(Project project, NLFXProjectController controller) {
		super(project, controller);
	}

	@Override
	protected MQEProject createSubProject() {
		return this.project == null ? null : this.project.getMQEProject();
	}

	@Override
	protected NLFXViewerItemSet createViewerItemSet() {
		return new NLFXViewerItemSet() {
			@Override
			public NLFXViewerItem[] getItems() {
				// Unlike the NN Metropolis tab, this set has no modeler or designer item, but it
				// does have the grand-project item.
				return new NLFXViewerItem[] { this.getAtomsViewerItem(), this.getSaveFileItem(), this.getSaveAsFileItem(),
						this.getScreenShotItem(), this.getRunItem(), this.getResultItem(), this.getChangeCalcItem(),
						this.getGrandProjectItem() };
			}
		};
	}

	@Override
	protected NLFXViewerIcon createViewerIcon() {
		return new NLFXViewerIcon(SVGLibrary.SVGData.CALCULATOR, "Many QE",
				NLFXViewerIcon.getColorStyle("white", "derive(steelblue, -20.0%)", "derive(gray, -14.0%)")) {
		};
	}

	// the SCF input is edited in the QE tab
	@Override
	protected NLFXInputFile<?> createInputFile(NLFXProjectController prjCon, MQEProject subPrj) {
		return null;
	}

	@Override
	protected MQEFXRunDialog createRunDialog(MQEProject subPrj) {
		if (subPrj == null) {
			return null;
		}

		MQEFXRunDialog dialog = new MQEFXRunDialog(subPrj);
		// Runs however the dialog is closed; a null result, or no controller, starts no
		// calculation.
		dialog.setOnHidden(event -> {
			RunEvent<MQEProject> runEvent = dialog.getResult();
			if (runEvent != null && this.controller != null) {
				// A fresh RunAction is made for each run; the controller is read when the dialog
				// closes, not when it was built.
				new RunAction<MQEProject>(this.controller).runCalculation(runEvent);
			}
		});
		return dialog;
	}

	@Override
	public Node getResultView(ListView<File> fileList) {
		MQEProject subPrj = this.getSubProject();
		// Null without a sub-project; otherwise a new MQEFXResultView for each call.
		return subPrj == null ? null : new MQEFXResultView(subPrj, fileList);
	}
}
