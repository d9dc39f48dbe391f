package jalvazo.app.project.viewer.result.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import javafx.scene.Node;

// a movie of geometries: an atoms viewer of its own cell, over the one of the project, stepped by the movie bar
public abstract class NLFXMovieViewer<C extends NLFXMovieViewerController<?>> extends NLFXResultViewer<C> {

    private AtomsViewer atomsViewer;

    protected NLFXMovieViewer(NLFXProjectController projectController, C controller, Cell cell) {
        super(controller);

        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.atomsViewer = new AtomsViewer(cell);
    }

    // the design of the project's atoms viewer (sizes, colors, bonds)
    public void setDesign(Design design) {
        if (design != null) {
            this.atomsViewer.setDesign(design.copy());
        }
    }

    @Override
    public Node getNode() {
        return this.atomsViewer;
    }
}
