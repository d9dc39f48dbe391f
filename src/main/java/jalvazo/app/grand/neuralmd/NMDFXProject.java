/*
 * Builds the tab of a NeuralMD grand project, whose controller switches between two modes.
 * WORKFLOW keeps only the column of workflow buttons, and DATASET adds the data set viewer in the
 * editor pane. The viewer and editor buttons and the Escape key move between the modes. The
 * workflow buttons run sample, training, testing and saving, and training and testing each open an
 * NNP tab through TabsOperator. Saving writes the project in place and, for Save As, copies its
 * whole folder into a chosen directory.
 */
package jalvazo.app.grand.neuralmd;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.grand.GrandAppMode;
import jalvazo.app.grand.GrandAppModeTool;
import jalvazo.app.grand.NLFXGrandProject;
import jalvazo.app.grand.NLFXGrandProjectControllerBase;
import jalvazo.app.grand.neuralmd.viewer.dataset.NMDFXDatasetViewerController;
import jalvazo.com.file.FileTools;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

// the tab of a NeuralMD grand project: the workflow (sample, NNP training and testing) and, beside it, the data sets
public final class NMDFXProject extends NLFXGrandProject<NMDProject, NMDFXProject.NMDFXProjectController> {

    public NMDFXProject(NLFXMainController mainController, NMDProject project) throws IOException {
        super(new NMDFXProjectController(mainController, project), project);
    }

    @Override
    public void onKeyPressedWithTab(KeyEvent event) {
        // Shortcut+S saves, with Shift for Save As; the event is consumed so nothing else handles
        // it.
        if (event != null && event.isShortcutDown() && event.getCode() == KeyCode.S) {
            this.controller.saveFile(event.isShiftDown());
            event.consume();
        } else if (event != null && event.getCode() == KeyCode.ESCAPE) {
            // Escape acts like the viewer button, which always returns to WORKFLOW; this event is
            // not consumed.
            this.controller.pushViewerButton();
        }
    }

    public enum NMDAppMode implements GrandAppMode {
        WORKFLOW, DATASET
    }

    public static final class NMDAppModeTool extends GrandAppModeTool<NMDAppMode> {

        /**
         * Private, so tools are only made by the controller's initializeAppModeTools, one per
         * mode.
         */
        private NMDAppModeTool(NMDFXProjectController controller, NMDAppMode appMode) {
            super(controller, appMode);
        }
    }

    public static final class NMDFXProjectController
            extends NLFXGrandProjectControllerBase<NMDProject, NMDAppMode, NMDAppModeTool> {

        /**
         * Built once in initializeComponents and kept across mode switches; its node is shown only
         * in DATASET mode.
         */
        private NMDFXDatasetViewerController datasetController;

        private Node datasetNode;

        private VBox workflowNode;

        private NMDFXProjectController(NLFXMainController mainController, NMDProject project) {
            super(mainController, project);
        }

        @Override
        protected NMDAppMode initializeAppMode() {
            return NMDAppMode.WORKFLOW;
        }

        @Override
        protected Map<NMDAppMode, NMDAppModeTool> initializeAppModeTools() {
            Map<NMDAppMode, NMDAppModeTool> tools = new EnumMap<>(NMDAppMode.class);
            for (NMDAppMode appMode : NMDAppMode.values()) {
                tools.put(appMode, new NMDAppModeTool(this, appMode));
            }
            return tools;
        }

        @Override
        protected void initializeComponents() {
            this.datasetController = new NMDFXDatasetViewerController(this.mainController, this.getProject());
            // If the FXML fails to load, a label stands in, so DATASET mode still has something to
            // show.
            FXMLLoader loader = new FXMLLoader(NMDFXDatasetViewerController.class.getResource("NMDFXDatasetViewer.fxml"));
            loader.setController(this.datasetController);
            try {
                this.datasetNode = loader.load();
            } catch (IOException e) {
                e.printStackTrace();
                this.datasetNode = new Label("ERROR: cannot show NMDFXDatasetViewer.");
            }

            this.workflowNode = new VBox(8.0, this.workflowButton("Sample Geometry (Q.E.)", () -> this.showSample()),
                    this.workflowButton("Data Sets", () -> this.setAppMode(NMDAppMode.DATASET)),
                    this.workflowButton("Train NNP", () -> this.trainNNP()),
                    this.workflowButton("Test NNP", () -> this.testNNP()),
                    this.workflowButton("Save", () -> this.saveFile(false)));
            // The workflow column stays in the viewer pane in both modes; only the editor pane
            // changes with the mode.
            this.setViewerPane(this.workflowNode);

            this.peekViewerButton().setText("Workflow");
            this.peekViewerButton().setDisable(false);
            this.peekEditorButton().setText("Data Sets");
            this.peekEditorButton().setDisable(false);
            // Stops the data set viewer when the tab is detached.
            this.offerOnDetached(controller -> this.datasetController.stop());
            // Applies the starting mode, WORKFLOW, so the editor pane starts empty.
            this.onAppModeUpdated(this.getAppMode());
        }

        private Button workflowButton(String text, Runnable action) {
            Button button = new Button(text);
            // Lets each button stretch to the full width of the column.
            button.setMaxWidth(Double.MAX_VALUE);
            button.setOnAction(event -> action.run());
            return button;
        }

        @Override
        protected void onViewerButtonPressed(NMDAppMode appMode) {
            this.setAppMode(NMDAppMode.WORKFLOW);
        }

        @Override
        protected void onEditorButtonPressed(NMDAppMode appMode) {
            // Toggles: from DATASET back to WORKFLOW, from WORKFLOW to DATASET.
            this.setAppMode(appMode == NMDAppMode.DATASET ? NMDAppMode.WORKFLOW : NMDAppMode.DATASET);
        }

        @Override
        protected void onAppModeUpdated(NMDAppMode appMode) {
            if (appMode == NMDAppMode.DATASET) {
                this.setEditorPane(this.datasetNode);
            } else {
                this.setEditorPane(null, false);
            }
        }

        public Project showSample() {
            return new TabsOperator(this.mainController, this.getProject()).openQETab(this.getProject().getSampleProject(), false);
        }

        // the results of the sets chosen for training and testing become the NNP's data, then its tab for training
        public Project trainNNP() {
            // Counts stay zero when gathering throws, so an IOException ends in the error alert
            // below rather than in an NNP tab.
            int numTrain = 0;
            int numTest = 0;
            try {
                numTrain = this.getProject().gatherData(false);
                // The false call gathers the training sets and the true call the testing sets,
                // matching the alerts below.
                numTest = this.getProject().gatherData(true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (numTrain <= 0) {
                showAlert(AlertType.ERROR, "There are no results of Q.E. for TRAINING data.");
                return null;
            }

            // Missing test data only warns; the training tab still opens.
            if (numTest <= 0) {
                showAlert(AlertType.WARNING, "There are no results of Q.E. for TESTING data.");
            }
            return new TabsOperator(this.mainController, this.getProject()).openNNPTab(this.getProject().getNNPProject(), NNPRunningType.Training);
        }

        public Project testNNP() {
            // Unlike trainNNP, no data are gathered before the tab opens.
            return new TabsOperator(this.mainController, this.getProject()).openNNPTab(this.getProject().getNNPProject(), NNPRunningType.Testing);
        }

        @Override
        public void saveFile(boolean saveAs) {
            NMDProject project = this.getProject();
            // The project is always saved in place first; Save As runs only when that succeeded.
            boolean saved = project.saveFile();
            if (saved && saveAs) {
                DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle("Save As");
                File directory = chooser.showDialog(this.getStage());
                // The copy keeps the project folder's name under the chosen directory: choosing
                // /work for a project in a folder named md1 gives /work/md1. Cancelling the
                // chooser returns without an alert.
                File newDirectory = directory == null ? null : new File(directory, project.getDirectory().getName());
                if (newDirectory == null) {
                    return;
                }
                // An existing target folder counts as failure, so nothing is overwritten.
                saved = !newDirectory.exists() && FileTools.copyAllFiles(project.getDirectory(), newDirectory);
                if (saved) {
                    this.mainController.showFile(newDirectory);
                }
            }

            if (!saved) {
                showAlert(AlertType.ERROR, "Cannot save the grand project.");
            }
        }

        private static void showAlert(AlertType type, String message) {
            // The alert is shown without blocking, so the caller carries on at once.
            Alert alert = new Alert(type);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(message);
            alert.show();
        }
    }
}
