/*
 * The button appears when the SLHMC project's training file has data. Pressing it opens a save
 * dialog on the controller's stage, with "nnp.train.data" as the default name. exportTo looks the
 * file up again through getFiloide and copies it with exportFile, which reports a success or an
 * error message.
 */
package jalvazo.app.project.viewer.result.slhmc.export;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

// exports the training data that the DFT steps of SLHMC made (the format of sannp's training data) to a file
public final class HMCFXTrainingDataButton extends NLFXResultButton<NLFXResultViewer<?>, NLFXResultEditor<?>> {

    private static final String BUTTON_SUBTITLE = "training-data";

    private static final String BUTTON_FONT_COLOR = "-fx-fill: snow; -fx-text-fill: snow";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(steelblue, -16.0%)";

    public static NLFXResultButtonWrapper<HMCFXTrainingDataButton> getWrapper(NLFXProjectController projectController,
            HMCProject project) {
        // The project is checked first because getFiloide dereferences it.
        Filoide filoide = project == null ? null : getFiloide(project);
        if (projectController == null || filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        return () -> new HMCFXTrainingDataButton(projectController, project);
    }

    /**
     * Builds a TrackedFile from the local folder and training file name, sets the remote parent,
     * then lets the factory pick the project's SSH server.
     */
    private static Filoide getFiloide(HMCProject project) {
        TrackedFile file = new TrackedFile(project.getDirectoryPath(), project.getTrainFileName());
        file.setParentForRemote(project.getDirectoryPathForRemote());
        return FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));
    }

    private HMCProject project;

    private HMCFXTrainingDataButton(NLFXProjectController projectController, HMCProject project) {
        // The title slot holds an icon graphic rather than text; createGraphic returns null when
        // the library gives no graphic.
        super(projectController, createGraphic(), BUTTON_SUBTITLE);

        this.project = project;
        this.setIconStyle(BUTTON_BACKGROUND);
        // The font size is appended after the color rules with a semicolon, so both apply.
        this.setTitleStyle(BUTTON_FONT_COLOR + "; -fx-font-size: 1.0em");
    }

    private static Node createGraphic() {
        Node graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.OUT, 35, BUTTON_FONT_COLOR);
        if (graphic == null) {
            return null;
        }
        // A bottom margin of 5 lifts the icon inside the BorderPane that holds it.
        BorderPane.setMargin(graphic, new Insets(0, 0, 5, 0));
        return new BorderPane(graphic);
    }

    @Override
    protected void onMousePressed(MouseEvent event) {
        if (this.projectController == null) {
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export training data of SLHMC");
        fileChooser.setInitialFileName("nnp.train.data");
        Stage stage = this.projectController.getStage();
        // With no stage no dialog is shown, and a cancelled dialog also gives null; either way
        // nothing is exported.
        File dstFile = stage == null ? null : fileChooser.showSaveDialog(stage);
        if (dstFile != null) {
            this.exportTo(dstFile);
        }
    }

    // copies the training data (fetched from the server if there) to the file, and tells how it went
    public boolean exportTo(File dstFile) {
        // The Filoide is looked up anew on each export, and the result is whatever exportFile
        // returns.
        return exportFile(getFiloide(this.project), dstFile, "Training data of SLHMC have been saved.", "Error in saving training data of SLHMC.");
    }
}
