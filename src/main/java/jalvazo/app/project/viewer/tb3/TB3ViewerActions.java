/*
 * Builds the ThreeBodyTB tab from the ViewerActions hooks. Each create method works on the
 * TB3Project that createSubProject takes from the project, and each returns null when an argument
 * it needs is null. The input file gets a mode combo whose selection is written straight back into
 * the sub-project.
 */
package jalvazo.app.project.viewer.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.inputfile.tb3.TB3FXInputFile;
import jalvazo.app.project.viewer.result.tb3.TB3ResultAction;
import jalvazo.app.project.viewer.run.tb3.TB3FXRunDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.Project;
import jalvazo.project.tb3.TB3InputMode;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

// the ThreeBodyTB tab: the items every kind has, the input file of the chosen input mode, run and result
public final class TB3ViewerActions extends ViewerActions<TB3Project> {

	public TB3ViewerActions(Project project, NLFXProjectController controller) {
		super(project, controller);
	}

	@Override
	protected TB3Project createSubProject() {
		// With no project there is no sub-project, and the create methods below return null when
		// given that null.
		return this.project == null ? null : this.project.getTB3Project();
	}

	@Override
	protected NLFXViewerIcon createViewerIcon() {
		return new NLFXViewerIcon(SVGLibrary.SVGData.CALCULATOR, "ThreeBodyTB",
				NLFXViewerIcon.getColorStyle("white", "derive(darkolivegreen, -10.0%)", "derive(gray, -14.0%)")) {
		};
	}

	// the input file, with a choice of the input mode beside its buttons
	@Override
	protected TB3FXInputFile createInputFile(NLFXProjectController prjCon, TB3Project subPrj) {
		if (prjCon == null || subPrj == null) {
			return null;
		}

		TB3FXInputFile inputFile = null;
		try {
			inputFile = new TB3FXInputFile(prjCon, subPrj);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// The combo is added only for the BorderPane layout with an HBox at the bottom; any other
		// layout is returned unchanged.
		if (inputFile.getNode() instanceof BorderPane && ((BorderPane) inputFile.getNode()).getBottom() instanceof HBox) {
			ComboBox<TB3InputMode> modeCombo = new ComboBox<>();
			modeCombo.setId("modeCombo");
			modeCombo.getItems().setAll(TB3InputMode.values());
			modeCombo.setValue(subPrj.getInputMode());
			// Each new selection sets the sub-project's mode. The listener is added after
			// setValue, so the initial value is not written back.
			modeCombo.valueProperty().addListener((o, oldMode, mode) -> subPrj.setInputMode(mode));
			((HBox) ((BorderPane) inputFile.getNode()).getBottom()).getChildren().add(0, modeCombo);
		}

		return inputFile;
	}

	@Override
	protected TB3FXRunDialog createRunDialog(TB3Project subPrj) {
		// The run dialog is also given these actions.
		return subPrj == null ? null : new TB3FXRunDialog(subPrj, this);
	}

	@Override
	protected TB3ResultAction createResultAction(NLFXProjectController prjCon, TB3Project subPrj) {
		return prjCon == null || subPrj == null ? null : new TB3ResultAction(subPrj, prjCon);
	}
}
