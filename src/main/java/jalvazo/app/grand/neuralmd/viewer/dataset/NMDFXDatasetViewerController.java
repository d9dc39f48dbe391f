/*
 * Keeps a list of RandomGeometry objects in step with the NMD project's random geometries: each
 * add, remove and swap changes both at the same index, then every pane is rebuilt from FXML. Panes
 * register periodic checks under an owner key; a timeline started in initialize runs them every
 * three seconds on the JavaFX thread until stop. Rebuilding the panes clears all registered checks
 * first, so only checks registered after the rebuild remain.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.svg.SVGLibrary.SVGData;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

// the sets of random geometries of the sample geometry: add, delete, bring up/down; each set in its pane
public final class NMDFXDatasetViewerController extends NLFXAppController {

    private static final double RESIDENT_SECONDS = 3.0;

    private NMDProject nmdProject;

    private SampleGeometry sampleGeometry;

    private List<RandomGeometry> randomGeometries;

    /**
     * Keyed by owner, so one owner holds at most one action and adding again replaces it;
     * insertion order makes actions run in the order they were registered.
     */
    private Map<Object, Runnable> residentActions;

    private Timeline residentTimeline;

    @FXML
    private Label sampleLabel;

    @FXML
    private VBox randomBox;

    @FXML
    private Button addButton;

    public NMDFXDatasetViewerController(NLFXMainController mainController, NMDProject nmdProject) {
        super(mainController);

        if (nmdProject == null) {
            throw new IllegalArgumentException("nmdProject is null.");
        }

        this.nmdProject = nmdProject;
        this.sampleGeometry = new SampleGeometry(nmdProject);
        this.randomGeometries = new ArrayList<>();
        this.residentActions = new LinkedHashMap<>();
    }

    public NMDProject getNMDProject() {
        return this.nmdProject;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.sampleLabel.setText(this.nmdProject.getSampleGeometry().toString());
        this.addButton.setGraphic(SVGLibrary.getGraphic(SVGData.GEAR, 16, null));
        this.addButton.setOnAction(event -> this.addRandomGeometry());

        NMDProjectSampleGeometry projectSampleGeometry = this.nmdProject.getSampleGeometry();
        // Wraps the sets already saved in the project, in their stored order, before the first
        // build of the panes.
        for (int i = 0; i < projectSampleGeometry.numRandomGeometries(); i++) {
            this.randomGeometries.add(new RandomGeometry(this.nmdProject, this.sampleGeometry, projectSampleGeometry.getRandomGeometry(i)));
        }
        this.refreshRandomBox();

        this.residentTimeline = new Timeline(new KeyFrame(Duration.seconds(RESIDENT_SECONDS), event -> this.runResidentActions()));
        // Repeats until stop() is called.
        this.residentTimeline.setCycleCount(Timeline.INDEFINITE);
        this.residentTimeline.play();
    }

    public void addResidentAction(Object owner, Runnable action) {
        if (owner != null && action != null) {
            this.residentActions.put(owner, action);
        }
    }

    public void removeResidentAction(Object owner) {
        this.residentActions.remove(owner);
    }

    // what the panes check now and then (calculations done, results downloaded)
    public void runResidentActions() {
        // Iterates over a copy, so an action may add or remove actions, or rebuild the panes,
        // without breaking the loop.
        for (Runnable action : new ArrayList<>(this.residentActions.values())) {
            action.run();
        }
    }

    public void stop() {
        if (this.residentTimeline != null) {
            this.residentTimeline.stop();
        }
        // Clearing also keeps direct calls to runResidentActions from running anything after
        // stopping.
        this.residentActions.clear();
    }

    public RandomGeometry addRandomGeometry() {
        NMDProjectRandomGeometry projectRandomGeometry = this.nmdProject.addRandomGeometry();
        // A null from the project means no set was made, and the view is left unchanged.
        if (projectRandomGeometry == null) {
            this.showAlert(AlertType.ERROR, "Cannot make a set of Random Geometries.");
            return null;
        }

        RandomGeometry randomGeometry = new RandomGeometry(this.nmdProject, this.sampleGeometry, projectRandomGeometry);
        this.randomGeometries.add(randomGeometry);
        this.refreshRandomBox();
        return randomGeometry;
    }

    public void removeRandomGeometry(RandomGeometry randomGeometry) {
        int index = this.randomGeometries.indexOf(randomGeometry);
        if (index < 0) {
            return;
        }

        // A running set is not removed; the user is warned and both lists stay as they are.
        if (randomGeometry.isRunning()) {
            this.showAlert(AlertType.WARNING, "Calculations of the Random Geometries are running.");
            return;
        }

        // Both lists lose the same index, which keeps them in step.
        this.randomGeometries.remove(index);
        this.nmdProject.removeRandomGeometry(index);
        this.refreshRandomBox();
    }

    // the set is swapped with the one above (up) or below
    public void moveRandomGeometry(RandomGeometry randomGeometry, boolean up) {
        int index = this.randomGeometries.indexOf(randomGeometry);
        int other = up ? index - 1 : index + 1;
        // This also covers a set not in the list (index -1, where moving down would reach 0) and
        // moving the first set up or the last set down.
        if (index < 0 || other < 0 || other >= this.randomGeometries.size()) {
            return;
        }

        this.randomGeometries.set(index, this.randomGeometries.get(other));
        this.randomGeometries.set(other, randomGeometry);
        // The project's order is swapped to match, so the saved order follows the view.
        this.nmdProject.swapRandomGeometries(index, other);
        this.refreshRandomBox();
    }

    private void refreshRandomBox() {
        // The old panes are being replaced, so their actions are cleared before the new panes are
        // made.
        this.residentActions.clear();
        List<Node> panes = new ArrayList<>();
        for (int i = 0; i < this.randomGeometries.size(); i++) {
            RandomGeometry randomGeometry = this.randomGeometries.get(i);
            // Each set is given its position and the total count before its pane is built.
            randomGeometry.setIndex(i, this.randomGeometries.size());
            Node pane = this.createRandomPane(randomGeometry);
            // A pane that fails to load is left out, so the box can hold fewer panes than there
            // are sets.
            if (pane != null) {
                panes.add(pane);
            }
        }

        this.randomBox.getChildren().setAll(panes);
    }

    private Node createRandomPane(RandomGeometry randomGeometry) {
        NMDFXRandomGeometryController controller = new NMDFXRandomGeometryController(this);
        FXMLLoader loader = new FXMLLoader(NMDFXDatasetViewerController.class.getResource("NMDFXRandomGeometry.fxml"));
        // Each pane gets its own controller, which calls back into this one to remove or move its
        // set.
        loader.setController(controller);
        try {
            Node pane = loader.load();
            // The set is given after load(), once the @FXML fields of the pane's controller are
            // filled.
            controller.setRandomGeometry(randomGeometry);
            controller.setOnRemoveButtonPressed(event -> this.removeRandomGeometry(randomGeometry));
            controller.setOnBroughtUp(event -> this.moveRandomGeometry(randomGeometry, true));
            controller.setOnBroughtDown(event -> this.moveRandomGeometry(randomGeometry, false));
            return pane;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showAlert(AlertType type, String message) {
        Alert alert = new Alert(type);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(message);
        // show() does not wait, so the caller returns at once.
        alert.show();
    }
}
