/*
 * Offers a button, when the relaxation has a step, that asks for confirmation and then rewrites
 * the project's cell from the last step. updateCell does the work and is public and static, so it
 * can run without the button. It replaces the lattice and every atom inside one
 * holdChanges/releaseChanges pair, then calls resolveInputs on the project.
 */
package jalvazo.app.project.viewer.result.tb3.update.opt;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.project.property.tb3.TB3ProjectGeometry;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.tb3.TB3Project;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseEvent;

// the structure of the project becomes the last step of the ThreeBodyTB relaxation (asked first)
public final class TB3FXOptUpdateButton extends NLFXResultButton<NLFXResultViewer<?>, NLFXResultEditor<?>> {

    private static final String BUTTON_TITLE = "Update";

    private static final String BUTTON_SUBTITLE = ".opt";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(seagreen, -20.0%)";

    /**
     * Kept for updateCell, which changes project.getCell().
     */
    private TB3Project project;

    public static NLFXResultButtonWrapper<TB3FXOptUpdateButton> getWrapper(NLFXProjectController projectController,
            TB3Project project) {
        TB3ProjectGeometryList geometryList = projectController == null || project == null ? null : project.getProperty().getOptList();
        if (geometryList == null || geometryList.numGeometries() < 1) {
            return null;
        }

        return () -> new TB3FXOptUpdateButton(projectController, project);
    }

    private TB3FXOptUpdateButton(NLFXProjectController projectController, TB3Project project) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);
        this.project = project;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR, BUTTON_FONT_COLOR + "; -fx-font-size: 1.0em");
    }

    // the cell takes the lattice and atoms of the last step; false if there is none
    public static boolean updateCell(TB3Project project) throws ZeroVolumCellException {
        // The last step is at index numGeometries() - 1; with three steps that is index 2.
        TB3ProjectGeometryList geometryList = project.getProperty().getOptList().copyGeometryList();
        TB3ProjectGeometry geometry = geometryList.getGeometry(geometryList.numGeometries() - 1);
        double[][] lattice = geometry == null ? null : geometry.getCell();
        // A missing step or cell returns false before the cell is touched.
        if (lattice == null) {
            return false;
        }

        Cell cell = project.getCell();
        String[] names = geometry.getNames();
        double[] coords = geometry.getCoordinates();
        // releaseChanges sits in finally, so it runs even when moveLattice throws
        // ZeroVolumCellException or adding an atom fails; the exception then reaches the caller.
        cell.holdChanges();
        try {
            cell.moveLattice(lattice, 0);
            // All old atoms are removed before the new ones are added, so the cell ends with
            // exactly the step's atoms.
            cell.removeAllAtoms();
            for (int i = 0; i < names.length; i++) {
                // Coordinates are flat x, y, z triples, so atom 2 reads indices 6, 7 and 8. The
                // counts of names and coordinates must match.
                cell.addAtom(new Atom(names[i], coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]));
            }
        } finally {
            cell.releaseChanges();
        }

        // Called only after the cell edits have been released.
        project.resolveInputs();
        return true;
    }

    @Override
    protected void onMousePressed(MouseEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Update the structure to the optimized one?");
        // Only an OK answer updates the cell; Cancel, or closing the alert, leaves it unchanged.
        alert.showAndWait().filter(answer -> answer == ButtonType.OK).ifPresent(answer -> {
            try {
                updateCell(this.project);
            } catch (ZeroVolumCellException e) {
                e.printStackTrace();
            }
        });
    }
}
