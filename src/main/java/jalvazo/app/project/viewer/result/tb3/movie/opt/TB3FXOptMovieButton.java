/*
 * Offers a movie of the relaxation steps when the project has at least one. Opening it prepares an
 * empty cell with the list's geometry options and builds a TB3FXOptMovieViewer over the list and
 * that cell. It also applies the design of the project's atoms viewer when there is one. No editor
 * is created.
 */
package jalvazo.app.project.viewer.result.tb3.movie.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

// the movie of the steps of a ThreeBodyTB relaxation, in the design of the project's atoms viewer
public final class TB3FXOptMovieButton extends NLFXResultButton<TB3FXOptMovieViewer, NLFXResultEditor<?>> {

    private static final String BUTTON_TITLE = "Movie";

    private static final String BUTTON_SUBTITLE = ".opt";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(lightgoldenrodyellow, 5.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(navy, -10.0%)";

    /**
     * Taken from the project when the wrapper is made and handed to every viewer this button
     * creates.
     */
    private TB3ProjectGeometryList geometryList;

    public static NLFXResultButtonWrapper<TB3FXOptMovieButton> getWrapper(NLFXProjectController projectController,
            TB3Project project) {
        // A null controller, project, property or list, or zero steps, means no button.
        TB3ProjectProperty projectProperty = projectController == null || project == null ? null : project.getProperty();
        TB3ProjectGeometryList geometryList = projectProperty == null ? null : projectProperty.getOptList();
        if (geometryList == null || geometryList.numGeometries() < 1) {
            return null;
        }

        return () -> new TB3FXOptMovieButton(projectController, geometryList);
    }

    private TB3FXOptMovieButton(NLFXProjectController projectController, TB3ProjectGeometryList geometryList) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);
        this.geometryList = geometryList;

        this.setIconStyle(BUTTON_BACKGROUND);
        // Both title styles use the same colour; the second also sets the font size.
        this.setTitleStyle(BUTTON_FONT_COLOR, BUTTON_FONT_COLOR + "; -fx-font-size: 1.0em");
    }

    @Override
    protected TB3FXOptMovieViewer createResultViewer() throws IOException {
        // A new empty cell for each opening; without a project controller no viewer is made.
        Cell cell = this.projectController == null ? null : Cell.getEmptyCell();
        if (cell == null) {
            return null;
        }

        // The options are set on the cell before the viewer is built around it.
        this.geometryList.setGeometryOptionToCell(cell);
        TB3FXOptMovieViewer movieViewer = new TB3FXOptMovieViewer(this.projectController, this.geometryList, cell);
        AtomsViewerInterface atomsViewer = this.projectController.getAtomsViewer();
        // setDesign is called only when the atoms viewer is an AtomsViewer and has a design.
        if (atomsViewer instanceof AtomsViewer && ((AtomsViewer) atomsViewer).getDesign() != null) {
            movieViewer.setDesign(((AtomsViewer) atomsViewer).getDesign());
        }

        return movieViewer;
    }

    @Override
    protected NLFXResultEditor<?> createResultEditor(TB3FXOptMovieViewer resultViewer) throws IOException {
        return null;
    }
}
