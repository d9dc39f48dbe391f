/*
 * Movie viewer for relaxation steps. It creates its own TB3FXOptMovieViewerController over the
 * same geometry list and cell, so the viewer and its controller work on one cell.
 */
package jalvazo.app.project.viewer.result.tb3.movie.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.movie.NLFXMovieViewer;
import jalvazo.atoms.model.Cell;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;

public final class TB3FXOptMovieViewer extends NLFXMovieViewer<TB3FXOptMovieViewerController> {

    public TB3FXOptMovieViewer(NLFXProjectController projectController, TB3ProjectGeometryList geometryList, Cell cell) {
        super(projectController, new TB3FXOptMovieViewerController(projectController, geometryList, cell), cell);
    }
}
