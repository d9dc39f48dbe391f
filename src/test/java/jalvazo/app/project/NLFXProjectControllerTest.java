/*
 * Opens small XYZ structures in a shared main window from TestEnv and exercises the project
 * controller on the FX thread. It covers the 3D view, refusal of malformed files, save and
 * save-as, screenshots, the modeler, the designer and switching calculation mode. Files are opened
 * with showFile off the FX thread, and their controllers are fetched on it. find walks the scene
 * graph, entering SubScenes, to count the viewer's spheres and cylinders and to reach spinners,
 * sliders, buttons and check boxes. Projects opened by one test may remain shown during the
 * others.
 */
package jalvazo.app.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXProjectControllerTest {

    /**
     * A water molecule with no Lattice line.
     */
    private static final String WATER = "3\nwater\nO 0.0 0.0 0.0\nH 0.76 0.59 0.0\nH -0.76 0.59 0.0\n";

    /**
     * Four copper atoms in layers at z 0 and 1.8 in a 2.8 × 2.8 × 20 cell. A 2 × 2 supercell gives
     * 16 atoms and a second lattice vector of length 5.6.
     */
    private static final String SLAB = "4\nLattice=\"2.8 0 0 0 2.8 0 0 0 20\"\nCu 0 0 0\nCu 1.4 1.4 0\nCu 0 1.4 1.8\nCu 1.4 0 1.8\n";

    /**
     * Two silicon atoms in a cell whose lattice vectors have entries of 2.715. A 2 × 2 supercell
     * gives 8 atoms.
     */
    private static final String SI = "2\nLattice=\"0 2.715 2.715 2.715 0 2.715 2.715 2.715 0\"\nSi 0 0 0\nSi 1.3575 1.3575 1.3575\n";

    private static NLFXMainController mainController;

    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.startFX();
        // One 1000 × 700 main window serves every test.
        mainController = TestEnv.mainWindow(1000, 700);
    }

    private static File writeFile(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("xyz").toFile(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Collects the node and all its descendants of the class, depth first. A SubScene's root is
     * not among its children, so it is entered explicitly to reach the 3D shapes.
     */
    private static <T extends Node> List<T> find(Node node, Class<T> clazz) {
        List<T> found = new ArrayList<>();
        if (clazz.isInstance(node)) {
            found.add(clazz.cast(node));
        }
        if (node instanceof SubScene) {
            found.addAll(find(((SubScene) node).getRoot(), clazz));
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                found.addAll(find(child, clazz));
            }
        }
        return found;
    }

    private static NLFXProjectController open(String name, String text) throws Exception {
        Project project = mainController.showFile(writeFile(name, text)); // off the FX thread, as the command line does
        assertNotNull(project);
        return TestEnv.onFX(() -> mainController.getProjectController(project));
    }

    private static AtomsViewer viewer(NLFXProjectController controller) {
        return (AtomsViewer) controller.getAtomsViewer();
    }

    @Test
    void openXYZShowsTabWithAtomsIn3D() throws Exception {
        NLFXProjectController controller = open("water.xyz", WATER);
        TestEnv.onFX(() -> {
            assertEquals(controller, mainController.getProjectController());
            assertEquals(3, find(viewer(controller), Sphere.class).size());
            assertFalse(find(viewer(controller), Cylinder.class).isEmpty()); // O-H bonds and lattice box
            assertTrue(mainController.getShownProjects().contains(controller.getProject()));
        });
    }

    @Test
    void malformedFileIsRefusedWithMessage() throws Exception {
        File file = writeFile("bad.xyz", "3\nbad\nO 0 0 zero\n");
        // The count is taken first to show that the refused file adds no project.
        int numProjects = TestEnv.onFX(() -> mainController.getShownProjects().size());
        assertNull(mainController.showFile(file));
        TestEnv.onFX(() -> {
            assertEquals(numProjects, mainController.getShownProjects().size());
            DialogPane message = null;
            // The window list is copied because hiding a window removes it from Window.getWindows
            // during the loop.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                Parent root = window.getScene() == null ? null : window.getScene().getRoot();
                if (root instanceof DialogPane && String.valueOf(((DialogPane) root).getHeaderText()).contains("bad.xyz")) {
                    message = (DialogPane) root;
                    window.hide();
                }
            }
            assertNotNull(message);
            // The message must point at the third line, whose z coordinate is not a number.
            assertTrue(message.getContentText().contains("line 3"), message.getContentText());
        });
    }

    @Test
    void saveAndSaveAsWriteFolderThatOpensWithSameAtoms() throws Exception {
        NLFXProjectController controller = open("moved.xyz", WATER);
        Project project = controller.getProject();
        // Index 0 is the oxygen, the first atom in the file.
        Atom oxygen = project.getCell().listAtoms(true)[0];
        File newDirectory = new File(project.getDirectory().getParentFile(), "moved_copy");
        TestEnv.onFX(() -> {
            oxygen.moveTo(1.0, 2.0, 3.0);
            assertTrue(controller.saveFile());
            assertTrue(mainController.hideProject(project));
        });

        // The saved folder is reopened, and it must carry the moved z of 3.0.
        Project reopened = mainController.showFile(project.getDirectory());
        assertEquals(3.0, reopened.getCell().listAtoms(true)[0].getZ(), 1.0e-8);
        NLFXProjectController controller2 = TestEnv.onFX(() -> mainController.getProjectController(reopened));
        assertTrue(TestEnv.onFX(() -> controller2.saveAsFile(newDirectory)));
        // Save-as moves the open project to the new directory.
        assertEquals(newDirectory, reopened.getDirectory());
        // Reading the new folder must give the same three atoms with the moved y of 2.0.
        Project copy = Project.getInstance(newDirectory.getPath());
        assertEquals(3, copy.getCell().numAtoms(true));
        assertEquals(2.0, copy.getCell().listAtoms(true)[0].getY(), 1.0e-8);
        // a folder holding a project already is refused
        assertFalse(TestEnv.onFX(() -> controller2.saveAsFile(newDirectory)));
        // Closes the refusal message and any other dialog still showing; toList copies first so
        // hiding does not disturb the stream.
        TestEnv.onFX(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).toList()
                .forEach(Window::hide));
    }

    @Test
    void screenShotWritesPNG() throws Exception {
        NLFXProjectController controller = open("shot.xyz", WATER);
        File png = new File(Files.createTempDirectory("png").toFile(), "shot.png");
        assertTrue(TestEnv.onFX(() -> controller.screenShot(png)));
        // A width over 100 pixels shows that a real image was written.
        assertTrue(ImageIO.read(png).getWidth() > 100);
    }

    @Test
    void modelerMakesSupercellAndPlacesAdsorbate() throws Exception {
        NLFXProjectController controller = open("slab.xyz", SLAB);
        Cell cell = controller.getProject().getCell();
        TestEnv.onFX(() -> {
            controller.showModeler();
            assertEquals(AppMode.MODELER, controller.getAppMode());
            List<Spinner> spinners = find(controller.getNode(), Spinner.class);
            // Setting the first two spinners to 2 doubles the cell along two axes: 4 × 2 × 2 = 16
            // atoms and 2 × 2.8 = 5.6 for the second lattice vector.
            spinners.get(0).getValueFactory().setValue(2);
            spinners.get(1).getValueFactory().setValue(2);
            buttonOf(controller, "Make Supercell").fire();
            assertEquals(16, cell.numAtoms(true));
            assertEquals(5.6, cell.copyLattice()[1][1], 1.0e-8);

            buttonOf(controller, "Place on Surface").fire(); // the first adsorbate: H
            Atom adsorbed = cell.listAtoms(true)[16];
            assertEquals("H", adsorbed.getName());
            // The H must sit 2.0 above the top copper layer at z 1.8.
            assertEquals(1.8 + 2.0, adsorbed.getZ(), 1.0e-8);
        });
        TestEnv.onFX(() -> {
            // 17 spheres: the 16 copper atoms plus the H.
            assertEquals(17, find(viewer(controller), Sphere.class).size());
            controller.goBackAppMode();
            assertEquals(AppMode.NORMAL, controller.getAppMode());
        });
    }

    // every atom and corner of the cell, projected through the camera (its distance and field of view), lies inside the viewer
    private static void assertCellInView(AtomsViewer viewer) {
        // Lays the scene out so the viewer's width and height are current.
        viewer.getScene().getRoot().layout();
        // The spheres' parent is taken as the node whose local coordinates are the cell's.
        Node model = find(viewer, Sphere.class).get(0).getParent();
        PerspectiveCamera camera = (PerspectiveCamera) find(viewer, SubScene.class).get(0).getCamera();
        double w = viewer.getWidth();
        double h = viewer.getHeight();
        // This gives the focal length in pixels: half the size along the field-of-view axis over
        // tan of half the angle. For example, a vertical 30° view in a viewer 700 high gives 350 /
        // tan 15° ≈ 1306.
        double scale = (camera.isVerticalFieldOfView() ? h : w) / 2.0 / Math.tan(Math.toRadians(camera.getFieldOfView() / 2.0));
        double[][] lattice = viewer.getCell().copyLattice();
        List<Point3D> points = new ArrayList<>();
        // Bit i of n decides whether lattice vector i is added, so n from 0 to 7 gives all eight
        // corners; n = 5 adds vectors 0 and 2.
        for (int n = 0; n < 8; n++) {
            Point3D corner = Point3D.ZERO;
            for (int i = 0; i < 3; i++) {
                corner = (n >> i & 1) == 0 ? corner : corner.add(lattice[i][0], lattice[i][1], lattice[i][2]);
            }
            points.add(corner);
        }
        for (Atom atom : viewer.getCell().listAtoms(true)) {
            points.add(new Point3D(atom.getX(), atom.getY(), atom.getZ()));
        }
        for (Point3D point : points) {
            // In camera coordinates z must be positive, in front of the camera. x and y divided by
            // z and scaled must then fall within half the viewer's width and height.
            Point3D seen = camera.sceneToLocal(model.localToScene(point));
            double x = scale * seen.getX() / seen.getZ();
            double y = scale * seen.getY() / seen.getZ();
            assertTrue(seen.getZ() > 0.0 && Math.abs(x) < w / 2.0 && Math.abs(y) < h / 2.0, point + " is shown at " + x + ", " + y + " in " + w + " x " + h);
        }
    }

    @Test
    void wholeCellIsInViewWhenOpenedAndAfterSupercellBesideModeler() throws Exception {
        NLFXProjectController controller = open("si.xyz", SI);
        TestEnv.onFX(() -> assertCellInView(viewer(controller)));
        TestEnv.onFX(() -> {
            controller.showModeler();
            List<Spinner> spinners = find(controller.getNode(), Spinner.class);
            spinners.get(0).getValueFactory().setValue(2);
            spinners.get(1).getValueFactory().setValue(2);
            buttonOf(controller, "Make Supercell").fire();
        });
        TestEnv.onFX(() -> {
            viewer(controller).getScene().getRoot().applyCss();
            viewer(controller).getScene().getRoot().layout(); // the modeler's pane is laid out before the check
            // A 2 × 2 supercell of two atoms gives eight spheres.
            assertEquals(8, find(viewer(controller), Sphere.class).size());
            assertCellInView(viewer(controller));
            assertTrue(viewer(controller).getWidth() < 0.5 * viewer(controller).getHeight()); // narrowed by the modeler
            controller.goBackAppMode();
        });
    }

    private static Button buttonOf(NLFXProjectController controller, String text) {
        return find(controller.getNode(), Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @Test
    void designerChangesTheView() throws Exception {
        NLFXProjectController controller = open("design.xyz", WATER);
        TestEnv.onFX(() -> {
            controller.showDesigner();
            double radius = find(viewer(controller), Sphere.class).get(0).getRadius();
            // Moving the first slider to 1.0 must enlarge the atom spheres.
            find(controller.getNode(), Slider.class).get(0).setValue(1.0);
            assertTrue(find(viewer(controller), Sphere.class).get(0).getRadius() > radius);

            int numSticks = find(viewer(controller), Cylinder.class).size();
            find(controller.getNode(), CheckBox.class).stream().filter(c -> "Lattice".equals(c.getText())).findFirst().get().setSelected(false);
            // Hiding the lattice removes 12 cylinders, one for each edge of the cell box.
            assertEquals(numSticks - 12, find(viewer(controller), Cylinder.class).size());
        });
    }

    @Test
    void changeCalculationSwitchesMode() throws Exception {
        NLFXProjectController controller = open("mode.xyz", WATER);
        Project project = controller.getProject();
        TestEnv.onFX(() -> {
            controller.showDesigner();
            // Changing the mode while the designer is shown must return the controller to normal
            // mode and keep it as the current one.
            project.setMode(ProjectMode.LAMMPS);
            assertEquals(AppMode.NORMAL, controller.getAppMode());
            assertTrue(mainController.getProjectController() == controller);
        });
        // Reading the project again by its path must give the new mode.
        assertEquals(ProjectMode.LAMMPS, Project.getInstance(project.getDirectoryPath()).getMode());
        assertEquals("LAMMPS", project.getSubProject().getParent().getMode().getShortName());
    }
}
