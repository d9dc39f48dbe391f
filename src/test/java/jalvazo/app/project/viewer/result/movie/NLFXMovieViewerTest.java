/*
 * Checks the movie bar of a result viewer. A controller stepping through three XYZ frames is shown
 * in a project tab, and its first, previous, next and last buttons move the second hydrogen atom
 * in the shared cell. The two nested subclasses supply the frames directly and a default geometry
 * option. A geometry-shown listener records each index so the order of steps can be checked.
 */
package jalvazo.app.project.viewer.result.movie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.movie.xyz.NLFXXYZMovieViewerController;
import jalvazo.atoms.model.Cell;
import jalvazo.project.Project;
import jalvazo.project.property.GeometryOption;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

class NLFXMovieViewerTest {

    // three frames of an H2 molecule stretching
    private static final String FRAMES = "2\nLattice=\"6 0 0 0 6 0 0 0 6\"\nH 1 1 1\nH 1.7 1 1\n"
            + "2\nLattice=\"6 0 0 0 6 0 0 0 6\"\nH 1 1 1\nH 1.9 1 1\n2\nLattice=\"6 0 0 0 6 0 0 0 6\"\nH 1 1 1\nH 2.1 1 1\n";

    /**
     * Gives the viewer fixed frames instead of reading them from a project, and sets a default
     * GeometryOption onto each cell it shows.
     */
    private static class MovieController extends NLFXXYZMovieViewerController {

        private XYZMovieData movieData;

        MovieController(NLFXProjectController projectController, Cell cell, XYZMovieData movieData) {
            super(projectController, cell);
            this.movieData = movieData;
        }

        @Override
        protected XYZMovieData getXYZMovieData() {
            return this.movieData;
        }

        @Override
        protected void setGeometryOptionToCell(Cell cell) {
            new GeometryOption().setToCell(cell);
        }
    }

    /**
     * Binds the viewer's type parameter to MovieController and adds nothing else.
     */
    private static class MovieViewer extends NLFXMovieViewer<MovieController> {
        MovieViewer(NLFXProjectController projectController, MovieController controller, Cell cell) {
            super(projectController, controller, cell);
        }
    }

    /**
     * Searches the node tree depth-first for the first button whose text matches; unlike a
     * style-class lookup, it returns null when none is found.
     */
    private static Button button(Node node, String text) {
        if (node instanceof Button && text.equals(((Button) node).getText())) {
            return (Button) node;
        }
        for (Node child : node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : new ArrayList<Node>()) {
            Button found = button(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void movieBarStepsFirstPreviousNextLast() throws Exception {
        // The project is opened from a one-frame file; the frames stepped through come from
        // FRAMES, not from this file.
        File xyz = new File(Files.createTempDirectory("movie").toFile(), "h2.xyz");
        Files.writeString(xyz.toPath(), "2\nLattice=\"6 0 0 0 6 0 0 0 6\"\nH 1 1 1\nH 1.7 1 1\n");
        Project project = Project.getInstance(xyz);
        XYZMovieData movieData = new XYZMovieData(new StringReader(FRAMES));
        List<Integer> shown = new ArrayList<>();

        TestEnv.onFX(() -> {
            // A project controller with no main controller is enough to host the viewer in its
            // node.
            NLFXProjectController projectController = new NLFXProjectController(null, project);
            // The cell starts empty; showing the viewer fills it with the two atoms of frame 0.
            Cell cell = Cell.getEmptyCell();
            MovieController controller = new MovieController(projectController, cell, movieData);
            // Every frame shown must report three frames in all; the indexes are kept to check the
            // order of steps.
            controller.setOnGeometryShown((index, numGeometries, geometry) -> {
                assertEquals(3, numGeometries);
                shown.add(index);
            });
            NLFXResultButton.showResultViewer(projectController, new MovieViewer(projectController, controller, cell), null);
            assertEquals(AppMode.RESULT_VIEWER, projectController.getAppMode());
            Node root = projectController.getNode();
            assertEquals(2, cell.numAtoms(true));

            // Last goes to index 2 (x = 2.1) and disables next; previous goes to index 1 (x = 1.9)
            // and enables next again; first goes to index 0 (x = 1.7) and disables previous.
            button(root, ">|").fire();
            assertEquals(2.1, cell.listAtoms(true)[1].getX(), 1.0e-8);
            assertTrue(button(root, ">").isDisabled());
            button(root, "<").fire();
            assertEquals(1.9, cell.listAtoms(true)[1].getX(), 1.0e-8);
            assertFalse(button(root, ">").isDisabled());
            button(root, "|<").fire();
            assertEquals(1.7, cell.listAtoms(true)[1].getX(), 1.0e-8);
            assertTrue(button(root, "<").isDisabled());
            button(root, ">").fire();
            // The 0 is the frame shown when the viewer opened, then come 2, 1 and 0 from the
            // buttons above and 1 from the final next.
            assertEquals(List.of(0, 2, 1, 0, 1), shown);
            XYZGeometry geometry = controller.getGeometry();
            // Coordinates are flat x, y, z per atom, so index 3 is the second atom's x, which is
            // 1.9 in frame 1.
            assertEquals(1.9, geometry.getCoordinates()[3], 1.0e-8);
            return null;
        });
    }
}
