/*
 * Wires SLHMC into the project viewer. Each create method supplies one piece: the HMC sub-project,
 * the items, the icon, a plain-text input editor, the run dialog and the result action. Most of
 * them return null when their controller or sub-project is missing. The NNP item switches the
 * project to NNP mode after recording SLHMC as that tab's parent mode. Input editing goes through
 * the nested InputFile and InputFileController, which parse the edited text into an HMCInput and
 * copy its values into the project's input.
 */
package jalvazo.app.project.viewer.slhmc;

import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.NLFXViewerItem;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.app.NLFXMain;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.app.project.viewer.inputfile.NLFXInputFileController;
import jalvazo.app.project.viewer.nnp.NNPViewerActions;
import jalvazo.app.project.viewer.result.slhmc.HMCResultAction;
import jalvazo.app.project.viewer.run.slhmc.HMCFXRunDialog;
import jalvazo.com.consts.ConstantStyles;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.input.slhmc.HMCInput;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.slhmc.HMCProject;

import java.io.IOException;

import javafx.scene.control.Alert;

// SLHMC in a project tab: its NNP (the NNP tab, returning here), run and result
public final class HMCViewerActions extends ViewerActions<HMCProject> {

    public HMCViewerActions(Project project, NLFXProjectController controller) {
        super(project, controller);
    }

    @Override
    protected HMCProject createSubProject() {
        return this.project == null ? null : this.project.getHMCProject();
    }

    @Override
    protected NLFXViewerItemSet createViewerItemSet() {
        return new NLFXViewerItemSet() {
            private NLFXViewerItem nnpItem;

            @Override
            public NLFXViewerItem[] getItems() {
                // The NNP item is made once per item set and reused on later calls, so its handler
                // is attached only once.
                if (this.nnpItem == null) {
                    this.nnpItem = new NLFXViewerItem(SVGLibrary.SVGData.EDIT, "NNP");
                    this.nnpItem.setOnSelected(controller -> {
                        Project project = controller == null ? null : controller.getProject();
                        if (project != null) {
                            // The parent mode is recorded before the mode changes, so the NNP tab
                            // has SLHMC to return to.
                            NNPViewerActions.setParentMode(project, ProjectMode.SLHMC);
                            project.setMode(ProjectMode.NNP);
                            NLFXMainController mainController = controller.getMainController();
                            if (mainController != null) {
                                mainController.refreshProjectOnExplorer(project);
                            }
                        }
                    });
                }
                return new NLFXViewerItem[] { this.getAtomsViewerItem(), this.getInputFileItem(), this.nnpItem, this.getSaveFileItem(),
                        this.getSaveAsFileItem(), this.getRunItem(), this.getResultItem(), this.getChangeCalcItem() };
            }
        };
    }

    @Override
    protected NLFXViewerIcon createViewerIcon() {
        return new NLFXViewerIcon(SVGLibrary.SVGData.CALCULATOR, ProjectMode.SLHMC.getShortName(), NLFXViewerIcon.getColorStyle(
                ConstantStyles.SLHMC_COLOR2, ConstantStyles.SLHMC_COLOR1, ConstantStyles.SLHMC_COLOR3)) {
        };
    }

    @Override
    protected AlternativeEditorAction<HMCProject> createAlternativeEditorAction(NLFXProjectController controller, HMCProject subProject) {
        return null;
    }

    @Override
    protected NLFXInputFile<?> createInputFile(NLFXProjectController controller, HMCProject subProject) {
        // Returns null when the controller or sub-project is missing, or when building the input
        // file throws IOException, which is printed.
        try {
            return controller == null || subProject == null ? null : new InputFile(new InputFileController(controller, subProject));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final class InputFile extends NLFXInputFile<InputFileController> {

        private InputFile(InputFileController controller) throws IOException {
            // Uses the shared NLFXInputFile.fxml form.
            super("NLFXInputFile.fxml", controller);
        }
    }

    // the input of slhmc as text; Upload makes the text the input of the project (kept in its folder)
    private static final class InputFileController extends NLFXInputFileController<HMCProject> {

        private InputFileController(NLFXProjectController projectController, HMCProject project) {
            super(projectController, project);
        }

        @Override
        protected void attachProject() {
            // Attaching fills the text area from the project's current input.
            this.actionOnReloadButton();
        }

        @Override
        protected void detachProject() {
            // the text is read again when shown.
        }

        @Override
        protected void actionOnReloadButton() {
            // When the text area is null, nothing is shown.
            if (this.inputArea != null) {
                this.inputArea.setText(this.project.getInput().toString());
            }
        }

        @Override
        protected void actionOnUploadButton() {
            try {
                // The text is parsed into a new HMCInput, and only its namelist values are copied
                // into the project's existing input, which is then saved. An IOException from
                // parsing or saving skips the rest.
                this.project.getInput().getNamelist().copyValuesFrom(new HMCInput(this.inputArea.getText()).getNamelist());
                this.project.saveInput();
                // Reloading replaces the typed text with the input as the project now renders it.
                this.actionOnReloadButton();
            } catch (IOException e) {
                // The error alert shows the exception message and leaves the typed text in place.
                Alert alert = new Alert(Alert.AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("The input is not correct.");
                alert.setContentText(e.getMessage());
                alert.show();
            }
        }
    }

    @Override
    protected HMCFXRunDialog createRunDialog(HMCProject subProject) {
        // The dialog gets these actions, so it can run the calculation itself rather than only
        // asking.
        return subProject == null ? null : new HMCFXRunDialog(subProject, this);
    }

    @Override
    protected HMCResultAction createResultAction(NLFXProjectController controller, HMCProject subProject) {
        return controller == null || subProject == null ? null : new HMCResultAction(subProject, controller);
    }
}
