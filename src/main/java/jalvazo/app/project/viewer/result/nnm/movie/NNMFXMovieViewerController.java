/*
 * Feeds an XYZ movie viewer with NNM data: the frames come from the movie factory's project movie,
 * and the geometry options come from the property's runtime.
 */
package jalvazo.app.project.viewer.result.nnm.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.movie.xyz.NLFXXYZMovieViewerController;
import jalvazo.atoms.model.Cell;
import jalvazo.project.property.nnm.NNMProjectProperty;
import jalvazo.project.property.nnm.NNMProjectRuntime;
import jalvazo.project.property.nnm.movie.NNMProjectMovie;
import jalvazo.project.property.nnm.movie.NNMProjectMovieFactory;
import jalvazo.project.property.xyz.XYZMovieData;

public final class NNMFXMovieViewerController extends NLFXXYZMovieViewerController {

    private NNMProjectRuntime projectRuntime;

    private NNMProjectMovieFactory projectMovieFactory;

    public NNMFXMovieViewerController(NLFXProjectController projectController, NNMProjectProperty projectProperty,
            NNMProjectMovieFactory projectMovieFactory, Cell cell) {
        super(projectController, cell);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        // The runtime is read once here, without a project argument, and may be null; in that case
        // setGeometryOptionToCell does nothing.
        this.projectRuntime = projectProperty.getRuntime();
        this.projectMovieFactory = projectMovieFactory;
    }

    @Override
    protected XYZMovieData getXYZMovieData() {
        // Returns null when either the factory or its parsed movie is missing; otherwise it
        // returns the movie's XYZ data.
        if (this.projectMovieFactory == null) {
            return null;
        }

        NNMProjectMovie projectMovie = this.projectMovieFactory.getProjectData();
        if (projectMovie == null) {
            return null;
        }

        return projectMovie.getMovieData();
    }

    @Override
    protected void setGeometryOptionToCell(Cell cell) {
        // The options are applied to the controller's own cell field, which is the cell given to
        // the constructor.
        if (this.projectRuntime != null) {
            this.projectRuntime.setGeometryOptionToCell(this.cell);
        }
    }
}
