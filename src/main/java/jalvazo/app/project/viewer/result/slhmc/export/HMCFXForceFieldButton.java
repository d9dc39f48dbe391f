/*
 * A result button that lets the user save the project's NNP force-field file, named by
 * ForceFieldUtil.getNeuralMDFileName, to a place they choose. getWrapper looks for that file in
 * the project directory through a Filoide, with the remote parent set from the project's remote
 * path. It hands back a button factory only when the file exists and is not empty. A press runs
 * the same lookup again, because the file may have changed since, then opens a save dialog with a
 * suggested name built from the cell's elements, copies the file and reports the outcome in an
 * alert. The button opens no viewer or editor: both of those factory methods return null.
 */
package jalvazo.app.project.viewer.result.slhmc.export;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class HMCFXForceFieldButton extends NLFXResultButton<NLFXResultViewer<?>, NLFXResultEditor<?>> {

    private static final double BUTTON_TITLE_SIZE = 35;

    private static final double BUTTON_TITLE_INSET = 5;

    private static final String BUTTON_SUBTITLE = "force-field";

    private static final String COLOR1 = "snow";

    /**
     * Gives "-fx-fill:snow; -fx-text-fill:snow", which colours both the SVG graphic and the title
     * text.
     */
    private static final String BUTTON_FONT_COLOR = "-fx-fill:" + COLOR1 + "; -fx-text-fill:" + COLOR1;

    private static final String BUTTON_FONT_SIZE = "-fx-font-size: 1.083333em";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(limegreen, -16.0%)";

    /**
     * Returns null, so that no button is made, when either argument is null or the file is absent
     * or empty. Otherwise it returns a lambda that builds a new button each time it is called.
     */
    public static NLFXResultButtonWrapper<HMCFXForceFieldButton> getWrapper(NLFXProjectController projectController,
            HMCProject project) {

        if (projectController == null) {
            return null;
        }

        if (project == null) {
            return null;
        }

        String dirPath = project.getDirectoryPath();
        String fileName = ForceFieldUtil.getNeuralMDFileName();
        File file = null;
        // No File is built if the directory path or the file name is null; the null then flows
        // through to the final check and gives a null wrapper.
        if (dirPath != null && fileName != null) {
            file = new File(dirPath, fileName);
        }

        TrackedFile fileTracked = (file == null) ? null : new TrackedFile(file);
        if (fileTracked != null) {
            // The remote parent lets the Filoide find the same file name under the project's
            // directory on the server.
            fileTracked.setParentForRemote(project.getDirectoryPathForRemote());
        }

        Filoide filoide = (fileTracked == null) ? null
                : FiloideFactory.getInstance().getFiloide(fileTracked, createSSHServer(project));

        // A zero-length file counts as missing, so an empty force-field file never gets an export
        // button.
        if (filoide == null || !(filoide.isFile()) || filoide.length() <= 0L) {
            return null;
        }

        return () -> new HMCFXForceFieldButton(projectController, project);
    }

    private HMCProject project;

    /**
     * Private, so buttons are created only through the wrapper returned by getWrapper, which has
     * already checked the file.
     */
    private HMCFXForceFieldButton(NLFXProjectController projectController, HMCProject project) {
        super(projectController, HMCFXForceFieldButton.createGraphic(), BUTTON_SUBTITLE);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }
        this.project = project;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR + ";" + BUTTON_FONT_SIZE);
    }

    /**
     * Returns null when the SVG library has no graphic for OUT. Otherwise it wraps the graphic in
     * a BorderPane with a 5-pixel bottom margin.
     */
    private static Node createGraphic() {
        Node graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.OUT, BUTTON_TITLE_SIZE, BUTTON_FONT_COLOR);
        if (graphic == null) {
            return null;
        }
        BorderPane.setMargin(graphic, new Insets(0, 0, BUTTON_TITLE_INSET, 0));

        return new BorderPane(graphic);
    }

    /**
     * Collects distinct element names in first-seen order. Atoms with atomic number below 1, or
     * with no name, are skipped. It returns null when there is no cell or no atoms, and can return
     * an empty list when every atom is skipped; for example, atoms named Si, O, O, Si give [Si,
     * O].
     */
    private List<String> getElements() {
        Cell cell = this.project.getCell();
        Atom[] atoms = (cell == null) ? null : cell.listAtoms(true);

        if (atoms == null || atoms.length < 1) {
            return null;
        }

        List<String> elements = new ArrayList<String>();
        for (Atom atom : atoms) {
            int atomNum = (atom == null) ? -1 : atom.getAtomNum();

            if (atomNum < 1) {
                continue;
            }

            String name = ElementUtil.toElementName(atomNum);
            name = (name == null) ? null : name.trim();
            if (name == null || name.isEmpty()) {
                continue;
            }

            if (!(elements.contains(name))) {
                elements.add(name);
            }
        }

        return elements;
    }

    @Override
    protected void onMousePressed(MouseEvent event) {
        if (this.projectController == null) {
            return;
        }

        File directory = this.project.getDirectory();
        File srcNnpFile = (directory == null) ? null : new File(directory, ForceFieldUtil.getNeuralMDFileName());

        TrackedFile srcNnpFileTracked = (srcNnpFile == null) ? null : new TrackedFile(srcNnpFile);
        if (srcNnpFileTracked != null) {
            srcNnpFileTracked.setParentForRemote(this.project.getDirectoryPathForRemote());
        }

        Filoide srcNnpFiloide = (srcNnpFileTracked == null) ? null
                : FiloideFactory.getInstance().getFiloide(srcNnpFileTracked, createSSHServer(this.project));
        // From here on, the checks and the copy use the File returned by the Filoide, not the path
        // built above.
        srcNnpFile = (srcNnpFiloide == null) ? null : srcNnpFiloide.getFile();

        boolean hasNnpFile = false;
        try {
            // Any exception from the checks, such as a SecurityException from File, is treated as
            // the file being missing.
            hasNnpFile = (srcNnpFile == null || !srcNnpFile.isFile() || srcNnpFile.length() <= 0L) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();

            hasNnpFile = false;
        }

        if (!(hasNnpFile)) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);

            alert.setHeaderText("There is NOT Force-Field file of NNP.");
            // Shows the tracked path that was searched, or the text "null" when no path could be
            // built.
            alert.setContentText("At " + (srcNnpFileTracked == null ? null : srcNnpFileTracked.getAbsolutePath()));

            alert.show();

            return;
        }

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Export Force-Field file of NNP");

        fileChooser.getExtensionFilters().clear();
        // On macOS the filter accepts "*.*" and names the file only in its description; other
        // systems filter on the file name followed by "*".
        if (Environments.isMac()) {
            fileChooser.getExtensionFilters()
                    .add(new FileChooser.ExtensionFilter(
                            "Force-Field Files of NNP (" + ForceFieldUtil.getNeuralMDFileName() + "*)", "*.*"));
        } else {
            fileChooser.getExtensionFilters()
                    .add(new FileChooser.ExtensionFilter("Force-Field Files of NNP",
                            ForceFieldUtil.getNeuralMDFileName() + "*"));
        }

        String forceFieldPath = Environments.getFilePaths().getForceFieldPath();
        File forceFiledDir = null;
        // The chooser starts in the configured force-field folder only when that setting is
        // non-empty; otherwise the dialog picks its own starting folder.
        if (forceFieldPath != null && !(forceFieldPath.isEmpty())) {
            forceFiledDir = new File(forceFieldPath);
        }

        if (forceFiledDir != null) {
            fileChooser.setInitialDirectory(forceFiledDir);
        }

        String elementLabel = "";
        List<String> elements = this.getElements();
        if (elements != null && !(elements.isEmpty())) {
            for (String element : elements) {
                if (element == null || element.isEmpty()) {
                    continue;
                }

                // Names are joined with no separator; for example, [Si, O] gives "SiO", so the
                // suggested name becomes the NNP file name plus "_SiO".
                elementLabel += element;
            }
        }

        if (elementLabel != null && !(elementLabel.isEmpty())) {
            fileChooser.setInitialFileName(ForceFieldUtil.getNeuralMDFileName() + "_" + elementLabel);
        } else {
            fileChooser.setInitialFileName(ForceFieldUtil.getNeuralMDFileName());
        }

        Stage stage = this.projectController.getStage();

        // With no stage the dialog is never shown, and a cancelled dialog also gives null; either
        // way the method ends without copying.
        File dstNnpFile = (stage == null) ? null : fileChooser.showSaveDialog(stage);
        if (dstNnpFile == null) {
            return;
        }

        boolean exported = false;
        try {
            // Any exception thrown by the copy is reported the same way as a false result, through
            // the error alert below.
            exported = FileTools.copyFile(srcNnpFile, dstNnpFile, false);
        } catch (Exception e) {
            e.printStackTrace();

            exported = false;
        }

        if (exported) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);

            alert.setHeaderText("Force-Field file of NNP has been saved.");
            alert.setContentText("To " + dstNnpFile.getAbsolutePath());

            alert.show();

        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);

            alert.setHeaderText("Error in saving Force-Field file of NNP.");
            alert.setContentText("To " + dstNnpFile.getAbsolutePath());

            alert.show();
        }
    }

    @Override
    protected NLFXResultViewer<?> createResultViewer() throws IOException {
        // This button only exports a file, so it supplies no viewer and no editor.
        return null;
    }

    @Override
    protected NLFXResultEditor<?> createResultEditor(NLFXResultViewer<?> resultViewer) throws IOException {
        return null;
    }
}
