/*
 * Lets the user pick a data file, checks that it parses as a run of geometries, and copies it in
 * as the NNP project's training or test file. importFile runs its steps in order: an NNP
 * sub-project, an existing project folder, a file with at least one valid geometry, a confirmation
 * if data already exist, and then the copy. A failing step stops with an error alert, and a
 * declined confirmation stops silently. countGeometries only validates and counts; it keeps no
 * data.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.file.FileTools;
import jalvazo.project.Project;
import jalvazo.project.nnp.NNPProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;

// imports a file of training or test data into the NNP project, after checking its geometries
public final class FileImporter extends FileOperator {

    protected FileImporter(NLFXProjectController controller) {
        super(controller);
    }

    protected void importFileOfNNP(boolean testing) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(testing ? "Import TEST-data" : "Import TRAIN-data");
        // A cancelled chooser returns null, and nothing is imported.
        File file = fileChooser.showOpenDialog(this.controller.getStage());
        if (file != null) {
            this.importFile(file, testing);
        }
    }

    // the data file is copied into the project as its training (or test) data; false if not
    protected boolean importFile(File file, boolean testing) {
        Project project = this.controller.getProject();
        NNPProject nnpProject = project == null ? null : project.getNNPProject();
        if (nnpProject == null || file == null) {
            return false;
        }

        File directory = nnpProject.getDirectory();
        if (!this.checkDirectory(directory)) {
            return false;
        }

        int numGeoms = 0;
        try {
            numGeoms = countGeometries(file);
        } catch (IOException | RuntimeException e) {
            this.showAlert(AlertType.ERROR, "Cannot read the data file.", file.getPath() + System.lineSeparator() + e.getMessage());
            return false;
        }

        // Which file name is used depends on the testing flag; the file goes in the folder checked
        // above.
        File dataFile = new File(directory, testing ? nnpProject.getTestFileName() : nnpProject.getTrainFileName());
        if (dataFile.isFile()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("There has been " + (testing ? "testing" : "training") + " data." + System.lineSeparator()
                    + "Do you replace it with new one ?");
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> buttonType = alert.showAndWait();
            // Anything but YES, including closing the dialog, keeps the existing data and imports
            // nothing.
            if (buttonType == null || !buttonType.isPresent() || !ButtonType.YES.equals(buttonType.get())) {
                return false;
            }
        }

        // After a failed copy the geometry count is not reported, and false is returned.
        if (!FileTools.copyFile(file, dataFile, true)) {
            this.showAlert(AlertType.ERROR, "Cannot copy the data file.", dataFile.getPath());
            return false;
        }

        this.showAlert(AlertType.INFORMATION, (testing ? "Testing" : "Training") + " data have been imported.",
                "#Geometries: " + numGeoms);
        return true;
    }

    // blocks of "N energy", three lattice vectors and N lines "element x y z fx fy fz [charge]"
    private static int countGeometries(File file) throws IOException {
        int numGeoms = 0;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line = null;
            int lineNumber = 0;
            // A missing or blank line ends the scan, so nothing after the first blank line is
            // checked or counted.
            while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                lineNumber++;
                String[] head = line.trim().split("\\s+");
                if (head.length < 2) {
                    throw new IOException("line " + lineNumber + ": the number of atoms and the energy expected.");
                }
                // The atom count sets how many lines follow; the energy is parsed only to reject a
                // non-number.
                int numAtoms = Integer.parseInt(head[0]);
                Double.parseDouble(head[1]);
                // The head is followed by three lattice lines and then numAtoms atom lines; for
                // example, a head of "2 -10.5" needs 5 more lines.
                for (int i = 0; i < 3 + numAtoms; i++) {
                    line = reader.readLine();
                    lineNumber++;
                    // A file that ends early gives an empty item list, which is reported as a
                    // too-short line instead of failing on null.
                    String[] items = line == null ? new String[0] : line.trim().split("\\s+");
                    int offset = i < 3 ? 0 : 1;
                    // Lattice lines need 3 numbers. Atom lines need 7 fields, and the first field,
                    // the element, is not parsed. Every field after that is parsed as a double, so
                    // an 8th charge field is accepted, while a non-numeric extra field is
                    // rejected.
                    if (items.length < (i < 3 ? 3 : 7)) {
                        throw new IOException("line " + lineNumber + (i < 3 ? ": a lattice vector expected." : ": element, position and force expected."));
                    }
                    for (int j = offset; j < items.length; j++) {
                        Double.parseDouble(items[j]);
                    }
                }
                numGeoms++;
            }
        }

        // An empty file, or one that starts with a blank line, has no geometries and is rejected.
        if (numGeoms < 1) {
            throw new IOException("no geometries.");
        }
        return numGeoms;
    }
}
