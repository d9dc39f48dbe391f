/*
 * A result button for an NNP project that exports its neural force field file. getWrapper offers
 * it only when that file is a non-empty file. The file is named by ForceFieldUtil and resolved in
 * the project directory with the remote parent and the SSH server. Pressing the button opens a
 * save dialog, which starts in the configured force field folder with a name built from the
 * structure's elements. exportTo then passes the resolved Filoide, the chosen file and the two
 * messages to the inherited exportFile. An SVG graphic stands in place of a title text.
 */
package jalvazo.app.project.viewer.result.nnp.forcefield;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.nnp.NNPProject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

// exports the trained force field (ffield.sannp) of the project to a file the user chooses
public final class NNPFXForceFieldButton extends NLFXResultButton<NLFXResultViewer<?>, NLFXResultEditor<?>> {

    /**
     * The graphic size passed to the SVG library. The inset below is used as the graphic's bottom
     * margin.
     */
    private static final double BUTTON_TITLE_SIZE = 35;

    private static final double BUTTON_TITLE_INSET = 5;

    private static final String BUTTON_SUBTITLE = "force-field";

    /**
     * Holds both -fx-fill for the SVG shape and -fx-text-fill for text, so one style serves the
     * graphic and the subtitle.
     */
    private static final String BUTTON_FONT_COLOR = "-fx-fill: snow; -fx-text-fill: snow";

    private static final String BUTTON_FONT_SIZE = "-fx-font-size: 1.083333em";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(limegreen, -16.0%)";

    public static NLFXResultButtonWrapper<NNPFXForceFieldButton> getWrapper(NLFXProjectController projectController,
            NNPProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        Filoide filoide = getFiloide(project);
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        return () -> new NNPFXForceFieldButton(projectController, project);
    }

    private static Filoide getFiloide(NNPProject project) {
        // The file is built anew on each call.
        TrackedFile file = new TrackedFile(project.getDirectoryPath(), ForceFieldUtil.getNeuralMDFileName());
        file.setParentForRemote(project.getDirectoryPathForRemote());
        return FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));
    }

    private NNPProject project;

    private NNPFXForceFieldButton(NLFXProjectController projectController, NNPProject project) {
        // The graphic takes the place of the title, and it is null when the library returns no
        // graphic.
        super(projectController, createGraphic(), BUTTON_SUBTITLE);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }
        this.project = project;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR + ";" + BUTTON_FONT_SIZE);
    }

    private static Node createGraphic() {
        Node graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.OUT, BUTTON_TITLE_SIZE, BUTTON_FONT_COLOR);
        if (graphic == null) {
            return null;
        }
        // The bottom margin lifts the graphic off the subtitle inside its BorderPane.
        BorderPane.setMargin(graphic, new Insets(0, 0, BUTTON_TITLE_INSET, 0));

        return new BorderPane(graphic);
    }

    // "ffield.sannp_" and the elements of the structure
    private String getInitialFileName() {
        List<String> elements = new ArrayList<>();
        Cell cell = this.project.getCell();
        // Names are kept in order of first appearance without duplicates, so atoms Si, O, O, Si
        // give [Si, O] and the suffix "_SiO". A null cell, or atoms with no names, leaves the bare
        // base name.
        for (Atom atom : cell == null ? new Atom[0] : cell.listAtoms(true)) {
            String element = atom == null ? null : atom.getName();
            if (element != null && !elements.contains(element)) {
                elements.add(element);
            }
        }
        return ForceFieldUtil.getNeuralMDFileName() + (elements.isEmpty() ? "" : "_" + String.join("", elements));
    }

    @Override
    protected void onMousePressed(MouseEvent event) {
        if (this.projectController == null) {
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Force-Field file of NNP");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Force-Field Files of NNP",
                ForceFieldUtil.getNeuralMDFileName() + "*"));

        String forceFieldPath = Environments.getFilePaths().getForceFieldPath();
        // An unset, empty or non-directory path leaves the dialog's default folder.
        File forceFieldDir = forceFieldPath == null || forceFieldPath.isEmpty() ? null : new File(forceFieldPath);
        if (forceFieldDir != null && forceFieldDir.isDirectory()) {
            fileChooser.setInitialDirectory(forceFieldDir);
        }
        fileChooser.setInitialFileName(this.getInitialFileName());

        Stage stage = this.projectController.getStage();
        // Without a stage no dialog opens, and a cancelled dialog gives null, so nothing is
        // exported in either case.
        File dstFile = stage == null ? null : fileChooser.showSaveDialog(stage);
        if (dstFile != null) {
            this.exportTo(dstFile);
        }
    }

    // copies the force field (fetched from the server if there) to the file, and tells how it went
    public boolean exportTo(File dstFile) {
        // The Filoide is resolved again at export time, and the result is whatever exportFile
        // returns.
        return exportFile(getFiloide(this.project), dstFile, "Force-Field file of NNP has been saved.", "Error in saving Force-Field file of NNP.");
    }
}
