/*
 * Offers a result button for one movie replica of an NNM project, together with the viewer and
 * editor that belong to it. getWrapper returns a deferred constructor only when the controller,
 * the project, its property and a movie factory whose file exists are all present.
 * createResultViewer prepares an empty cell with the run's geometry options, wraps it in an
 * NNMFXMovieViewer and copies the main atoms viewer's design onto it. createResultEditor then
 * pairs that viewer with an NNMFXMovieEditor for the same project.
 */
package jalvazo.app.project.viewer.result.nnm.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.nnm.movie.NNMFXMovieEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.nnm.NNMProjectProperty;
import jalvazo.project.property.nnm.NNMProjectRuntime;
import jalvazo.project.property.nnm.movie.NNMProjectMovieFactory;

import java.io.IOException;

public final class NNMFXMovieButton extends NLFXResultButton<NNMFXMovieViewer, NNMFXMovieEditor> {

    private static final String BUTTON_TITLE = "Movie";

    private static final String BUTTON_SUBTITLE = "replica #";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(lightgoldenrodyellow, 5.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(navy, -10.0%)";

    /**
     * These three fields are set once in the constructor and are never null afterwards, because
     * the constructor throws before assigning any null argument.
     */
    private NNMProject project;

    private NNMProjectProperty projectProperty;

    private NNMProjectMovieFactory projectMovieFactory;

    public static NLFXResultButtonWrapper<NNMFXMovieButton> getWrapper(
            NLFXProjectController projectController, NNMProject project, NNMProjectMovieFactory projectMovieFactory) {
        if (projectController == null) {
            return null;
        }

        if (project == null) {
            return null;
        }

        NNMProjectProperty projectProperty = project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        if (projectMovieFactory == null || !projectMovieFactory.isFileExisting()) {
            return null;
        }

        // The property read here is captured by the lambda, so the button uses the value fetched
        // when the wrapper was made.
        return () -> {
            return new NNMFXMovieButton(projectController, project, projectProperty, projectMovieFactory);
        };
    }

    private NNMFXMovieButton(NLFXProjectController projectController, NNMProject project,
            NNMProjectProperty projectProperty, NNMProjectMovieFactory projectMovieFactory) {

        // The subtitle ends with the replica number; for example, index 3 gives "replica #3". The
        // -1 appears only for a null factory, which the check below rejects.
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE + (projectMovieFactory == null ? -1 : projectMovieFactory.getMovieIndex()));

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        if (projectMovieFactory == null) {
            throw new IllegalArgumentException("projectMovieFactory is negative.");
        }

        this.project = project;
        this.projectProperty = projectProperty;
        this.projectMovieFactory = projectMovieFactory;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR, BUTTON_FONT_COLOR + "; -fx-font-size: 1.0em");
    }

    /**
     * Borrows the design of the project's main atoms viewer so the movie is drawn with it; returns
     * null when there is no controller or that viewer is not an AtomsViewer.
     */
    private Design createDesign() {
        if (this.projectController == null) {
            return null;

        } else {
            AtomsViewerInterface atomsViewer = this.projectController.getAtomsViewer();

            if (atomsViewer != null && atomsViewer instanceof AtomsViewer) {
                return ((AtomsViewer) atomsViewer).getDesign();

            } else {
                return null;
            }
        }
    }

    @Override
    protected NNMFXMovieViewer createResultViewer() throws IOException {
        if (this.projectController == null) {
            return null;
        }

        // Starts from an empty cell and, when the property has a runtime for this project, applies
        // that runtime's geometry options before the viewer receives the cell.
        Cell cell = Cell.getEmptyCell();
        if (cell == null) {
            return null;
        }

        NNMProjectRuntime projectRuntime = this.projectProperty.getRuntime(this.project);
        if (projectRuntime != null) {
            projectRuntime.setGeometryOptionToCell(cell);
        }

        NNMFXMovieViewer movieViewer = new NNMFXMovieViewer(this.projectController,
                this.projectProperty, this.projectMovieFactory, cell);

        // A missing design is not treated as an error; the viewer is returned without one.
        Design design = this.createDesign();
        if (design != null) {
            movieViewer.setDesign(design);
        }

        return movieViewer;
    }

    @Override
    protected NNMFXMovieEditor createResultEditor(NNMFXMovieViewer resultViewer) throws IOException {
        // Returns null, meaning no editor, when the viewer could not be created or the project or
        // controller is missing.
        if (resultViewer == null) {
            return null;
        }

        if (this.project == null) {
            return null;
        }

        if (this.projectController == null) {
            return null;
        }

        return new NNMFXMovieEditor(this.projectController, this.project, resultViewer);
    }
}
