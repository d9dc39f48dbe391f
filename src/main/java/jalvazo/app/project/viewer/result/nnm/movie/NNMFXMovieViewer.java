/*
 * Movie viewer for NNM projects: it builds an NNMFXMovieViewerController from the given
 * controller, property, factory and cell, then hands that controller to the base viewer along with
 * the same cell, so both work on one Cell object.
 */
package jalvazo.app.project.viewer.result.nnm.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.movie.NLFXMovieViewer;
import jalvazo.atoms.model.Cell;
import jalvazo.project.property.nnm.NNMProjectProperty;
import jalvazo.project.property.nnm.movie.NNMProjectMovieFactory;

public final class NNMFXMovieViewer extends NLFXMovieViewer<NNMFXMovieViewerController> {

    public NNMFXMovieViewer(NLFXProjectController projectController, NNMProjectProperty projectProperty,
            NNMProjectMovieFactory projectMovieFactory, Cell cell) {
        super(projectController, new NNMFXMovieViewerController(projectController, projectProperty, projectMovieFactory, cell), cell);
    }
}
