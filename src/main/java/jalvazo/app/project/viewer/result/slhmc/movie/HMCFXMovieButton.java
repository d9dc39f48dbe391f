/*
 * Offers a result button that plays the XYZ geometry movie of an SLHMC project. getWrapper yields
 * a factory only when a movie with at least one geometry exists. Pressing the button builds a
 * MovieViewer over an empty cell that receives the run's geometry options. The viewer uses a
 * MovieController that reads frames from the project property, and no editor is offered.
 */
package jalvazo.app.project.viewer.result.slhmc.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.movie.NLFXMovieViewer;
import jalvazo.app.project.viewer.result.movie.xyz.NLFXXYZMovieViewerController;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.movie.HMCProjectMovie;
import jalvazo.project.property.xyz.XYZMovieData;
import jalvazo.project.slhmc.HMCProject;

import java.io.IOException;

// the movie of the geometries of SLHMC (the state after each trial)
public final class HMCFXMovieButton extends NLFXResultButton<HMCFXMovieButton.MovieViewer, NLFXResultEditor<?>> {

    private static final String BUTTON_TITLE = "Movie";

    private static final String BUTTON_SUBTITLE = ".HMC";

    /**
     * These are inline JavaFX CSS declarations; the font color is reused in both title styles.
     */
    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(lightgoldenrodyellow, 5.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(navy, -10.0%)";

    public static NLFXResultButtonWrapper<HMCFXMovieButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        HMCProjectMovie projectMovie = projectProperty == null ? null : projectProperty.getMovie();
        XYZMovieData movieData = projectMovie == null ? null : projectMovie.getMovieData();
        // Any link of the project, property, movie and data chain may be null. Any null, a missing
        // controller or zero geometries gives null instead of a factory.
        if (projectController == null || movieData == null || movieData.numGeometries() < 1) {
            return null;
        }

        // The button is built only when the returned lambda is invoked, from the captured
        // controller and project.
        return () -> new HMCFXMovieButton(projectController, project);
    }

    private HMCProject project;

    private HMCFXMovieButton(NLFXProjectController projectController, HMCProject project) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);

        this.project = project;
        this.setIconStyle(BUTTON_BACKGROUND);
        // The second style adds a 1.0em font size to the same text color.
        this.setTitleStyle(BUTTON_FONT_COLOR, BUTTON_FONT_COLOR + "; -fx-font-size: 1.0em");
    }

    @Override
    protected MovieViewer createResultViewer() throws IOException {
        // Without a controller, no viewer is built and null is returned.
        if (this.projectController == null) {
            return null;
        }

        // One cell is shared by the viewer and the controller, so the geometry options written
        // into it here are what both start with.
        Cell cell = Cell.getEmptyCell();
        HMCProjectProperty projectProperty = this.project.getProperty();
        projectProperty.getRuntime(this.project).setGeometryOptionToCell(cell);
        MovieViewer movieViewer = new MovieViewer(this.projectController, new MovieController(this.projectController, projectProperty, cell), cell);
        // The design is copied only when the controller's atoms viewer is an AtomsViewer;
        // otherwise no design is set here.
        if (this.projectController.getAtomsViewer() instanceof AtomsViewer) {
            movieViewer.setDesign(((AtomsViewer) this.projectController.getAtomsViewer()).getDesign());
        }
        return movieViewer;
    }

    @Override
    protected NLFXResultEditor<?> createResultEditor(MovieViewer resultViewer) throws IOException {
        return null;
    }

    public static final class MovieViewer extends NLFXMovieViewer<MovieController> {

        private MovieViewer(NLFXProjectController projectController, MovieController controller, Cell cell) {
            super(projectController, controller, cell);
        }
    }

    public static final class MovieController extends NLFXXYZMovieViewerController {

        private HMCProjectProperty projectProperty;

        private MovieController(NLFXProjectController projectController, HMCProjectProperty projectProperty, Cell cell) {
            super(projectController, cell);
            this.projectProperty = projectProperty;
        }

        @Override
        protected XYZMovieData getXYZMovieData() {
            // The movie is fetched from the property on each call rather than kept from
            // getWrapper, and a missing movie gives null data.
            HMCProjectMovie projectMovie = this.projectProperty.getMovie();
            return projectMovie == null ? null : projectMovie.getMovieData();
        }

        @Override
        protected void setGeometryOptionToCell(Cell cell) {
            // Uses the no-argument getRuntime, whereas createResultViewer passes the project.
            this.projectProperty.getRuntime().setGeometryOptionToCell(cell);
        }
    }
}
