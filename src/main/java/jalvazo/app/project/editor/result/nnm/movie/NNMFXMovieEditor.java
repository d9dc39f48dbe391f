/*
 * Puts one button beside an NNM movie viewer that writes the geometry shown at that moment to a
 * file the user chooses. saveGeometry opens a save dialog in the project folder and shows an error
 * alert when exportTo returns false. exportTo takes the geometry from the viewer's controller and
 * writes it as extended XYZ text: the atom count, a line with the lattice and properties, and one
 * line per atom.
 */
package jalvazo.app.project.editor.result.nnm.movie;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.nnm.movie.NNMFXMovieViewer;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.xyz.XYZGeometry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

// beside the movie of a replica: the geometry shown is saved as an XYZ file
public final class NNMFXMovieEditor extends NLFXResultEditor<NNMFXMovieViewer> {

    private NNMProject project;

    private VBox node;

    public NNMFXMovieEditor(NLFXProjectController projectController, NNMProject project, NNMFXMovieViewer resultViewer) {
        super(projectController, resultViewer);

        // The project is needed as the chooser's starting folder.
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;

        Button saveButton = new Button("Save geometry as XYZ");
        saveButton.setOnAction(event -> this.saveGeometry());
        this.node = new VBox(6.0, saveButton);
    }

    private void saveGeometry() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(this.project.getDirectory());
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XYZ", "*.xyz"));
        // The chooser returns null when the user cancels; nothing is then written and no alert is
        // shown.
        File file = fileChooser.showSaveDialog(this.projectController.getStage());
        if (file != null && !this.exportTo(file)) {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Cannot save the geometry: " + file.getPath());
            alert.show();
        }
    }

    // the geometry shown, in extended XYZ
    public boolean exportTo(File file) {
        XYZGeometry geometry = this.resultViewer.getController().getGeometry();
        // Without a geometry, a lattice or a file, nothing is written and false is returned, which
        // makes saveGeometry show the alert.
        if (geometry == null || geometry.getLattice() == null || file == null) {
            return false;
        }

        String[] names = geometry.getNames();
        // Coordinates are flat, three per atom: atom i sits at 3i, 3i+1 and 3i+2.
        double[] coords = geometry.getCoordinates();
        StringBuilder lattice = new StringBuilder();
        for (double[] vector : geometry.getLattice()) {
            for (double value : vector) {
                // Lattice vectors are flattened row by row with a single space between values and
                // none at the start, e.g. (10,0,0),(0,10,0),(0,0,10) gives "10.0 0.0 0.0 0.0 10.0
                // 0.0 0.0 0.0 10.0".
                lattice.append(lattice.length() > 0 ? " " : "").append(value);
            }
        }

        // The writer is opened in UTF-8 and replaces any existing file; try-with-resources closes
        // it on every path.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
            writer.println(names.length);
            writer.println("Lattice=\"" + lattice + "\" Properties=species:S:1:pos:R:3");
            for (int i = 0; i < names.length; i++) {
                // Locale.ROOT keeps '.' as the decimal mark; names are left-aligned in 4
                // characters and each coordinate takes 18 characters with 10 decimals.
                writer.println(String.format(Locale.ROOT, "%-4s %18.10f %18.10f %18.10f", names[i], coords[3 * i], coords[3 * i + 1],
                        coords[3 * i + 2]));
            }
            // PrintWriter does not throw on write errors, so checkError, which also flushes, is
            // the only sign that writing failed.
            return !writer.checkError();
        } catch (IOException e) {
            // An exception from opening the file ends in a false result.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Node getNode() {
        return this.node;
    }
}
