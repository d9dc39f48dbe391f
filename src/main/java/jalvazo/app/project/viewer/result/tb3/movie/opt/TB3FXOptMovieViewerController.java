/*
 * Feeds the relaxation steps to the XYZ movie controller. Frames come from the geometry list's
 * movie data, and the cell gets the list's geometry options.
 */
package jalvazo.app.project.viewer.result.tb3.movie.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.movie.xyz.NLFXXYZMovieViewerController;
import jalvazo.atoms.model.Cell;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.property.xyz.XYZMovieData;

// the steps of a ThreeBodyTB relaxation, one after another
public final class TB3FXOptMovieViewerController extends NLFXXYZMovieViewerController {

    private TB3ProjectGeometryList geometryList;

    public TB3FXOptMovieViewerController(NLFXProjectController projectController, TB3ProjectGeometryList geometryList, Cell cell) {
        super(projectController, cell);

        // Rejected here because both overrides use the list without a null test.
        if (geometryList == null) {
            throw new IllegalArgumentException("geometryList is null.");
        }

        this.geometryList = geometryList;
    }

    @Override
    protected XYZMovieData getXYZMovieData() {
        return this.geometryList.toMovieData();
    }

    @Override
    protected void setGeometryOptionToCell(Cell cell) {
        this.geometryList.setGeometryOptionToCell(cell);
    }
}
