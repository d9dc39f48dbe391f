/*
 * Renders a Cell in a JavaFX SubScene and keeps the picture in step with it. The constructor
 * builds one transform chain on the model group: mouse rotations, a base tilt and a centring
 * translation. It then registers a cell listener and draws once. Cell notifications from any
 * thread are funnelled by requestRefresh into at most one pending redraw on the JavaFX thread.
 * refresh rebuilds every sphere, bond cylinder and box edge from the current cell and Design,
 * re-centring first when the lattice has changed. The camera moves only along its own z-axis,
 * through zoom and setCellToCenter.
 */
package jalvazo.atoms.viewer;

import jalvazo.atoms.design.Design;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.consts.ConstantAtoms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

// 3D view of a cell: atoms as spheres coloured by element, bonds and the lattice box; drag to rotate, scroll to zoom
public class AtomsViewer extends StackPane implements AtomsViewerInterface {

    /**
     * Bonds are drawn up to 1.15 times the sum of the two covalent radii; e.g. C–C up to
     * 1.15*(0.76+0.76) ≈ 1.75.
     */
    private static final double BOND_TOLERANCE = 1.15;

    /**
     * Radius of the box edge cylinders, in the lattice's length units.
     */
    private static final double CELL_LINE_WIDTH = 0.04;

    private Cell cell;

    private Design design;

    private Group modelGroup;

    /**
     * The translation in center is applied to model coordinates first and these rotations last, so
     * dragging turns the cell about its own centre.
     */
    private Rotate rotateX;
    private Rotate rotateY;
    private Translate center;

    private PerspectiveCamera camera;

    private SubScene subScene;

    /**
     * Scene position of the last press or drag, so that each drag event rotates by the distance
     * moved since the previous one.
     */
    private double mouseX;
    private double mouseY;

    /**
     * True while a redraw is queued on the JavaFX thread. It is guarded by this viewer's lock
     * because notifications arrive on whatever thread changed the cell.
     */
    private boolean refreshing;

    /**
     * The lattice the camera was last fitted to; refresh compares it with the current lattice to
     * decide whether to re-centre.
     */
    private double[][] centeredLattice;

    public AtomsViewer(Cell cell) {
        this(cell, null);
    }

    public AtomsViewer(Cell cell, Design design) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.cell = cell;
        // Without a design the defaults are used. A given design is kept as the same object here,
        // whereas setDesign stores a copy.
        this.design = design == null ? new Design() : design;
        this.refreshing = false;

        this.modelGroup = new Group();
        // Initial view angles in degrees, giving an oblique first view of the cell.
        this.rotateX = new Rotate(-20.0, Rotate.X_AXIS);
        this.rotateY = new Rotate(30.0, Rotate.Y_AXIS);
        this.center = new Translate();
        // the base rotation makes the z-axis of the cell point up on the screen (y of JavaFX points down)
        this.modelGroup.getTransforms().addAll(this.rotateX, this.rotateY, new Rotate(90.0, Rotate.X_AXIS), this.center);

        PointLight light = new PointLight(Color.gray(0.75));
        light.setTranslateX(-200.0);
        light.setTranslateY(-300.0);
        light.setTranslateZ(-500.0);
        // The ambient part lights faces turned away from the point light, so they don't render
        // black.
        Group root = new Group(this.modelGroup, new AmbientLight(Color.gray(0.45)), light);

        // With a fixed eye, the camera stays at its own origin, so changing its translateZ changes
        // its distance from the model.
        this.camera = new PerspectiveCamera(true);
        this.camera.setNearClip(0.1);
        this.camera.setFarClip(10000.0);
        // the field of view is that of the shorter side, so that what fits in it fits whatever the width
        this.camera.verticalFieldOfViewProperty().bind(this.heightProperty().lessThanOrEqualTo(this.widthProperty()));

        // The depth buffer makes nearer spheres hide farther ones; the 400x400 size is only
        // initial, since it is bound to this pane right after.
        this.subScene = new SubScene(root, 400.0, 400.0, true, SceneAntialiasing.BALANCED);
        this.subScene.setCamera(this.camera);
        this.subScene.widthProperty().bind(this.widthProperty());
        this.subScene.heightProperty().bind(this.heightProperty());
        // A zero minimum lets enclosing layouts shrink the pane freely, and the subscene follows
        // through its bindings.
        this.setMinSize(0.0, 0.0);
        this.getChildren().add(this.subScene);

        this.setupMouse();
        // The listener only schedules a redraw, so cell changes from any thread are drawn on the
        // JavaFX thread.
        this.cell.addOnCellChanged(() -> this.requestRefresh());
        this.setCellToCenter();
        this.refresh();
    }

    private void setupMouse() {
        this.setOnMousePressed(event -> {
            this.mouseX = event.getSceneX();
            this.mouseY = event.getSceneY();
        });

        this.setOnMouseDragged(event -> {
            // Half a degree per pixel dragged: horizontal motion turns about the y-axis, and
            // vertical motion tilts about the x-axis.
            this.rotateY.setAngle(this.rotateY.getAngle() + 0.5 * (event.getSceneX() - this.mouseX));
            this.rotateX.setAngle(this.rotateX.getAngle() - 0.5 * (event.getSceneY() - this.mouseY));
            this.mouseX = event.getSceneX();
            this.mouseY = event.getSceneY();
        });

        // Scrolling up brings the camera 10% closer and scrolling down moves it back by the
        // inverse factor, so one step each way cancels out.
        this.setOnScroll(event -> this.zoom(event.getDeltaY() > 0.0 ? 0.9 : 1.0 / 0.9));
    }

    // scales the distance of the camera
    private void zoom(double rate) {
        if (rate > 0.0) {
            // The camera's z is negative, and the min with -1 keeps it at least one unit from the
            // origin; e.g. -1.05*0.9 = -0.945 becomes -1. Non-positive rates are ignored.
            this.camera.setTranslateZ(Math.min(-1.0, rate * this.camera.getTranslateZ()));
        }
    }

    @Override
    public Cell getCell() {
        return this.cell;
    }

    public Design getDesign() {
        return this.design;
    }

    public void setDesign(Design design) {
        if (design != null) {
            // Storing a copy means later edits to the caller's design object don't reach this
            // viewer.
            this.design = design.copy();
            this.refresh();
        }
    }

    // puts the centre of the cell at the middle of the view, with the whole cell in sight
    public void setCellToCenter() {
        // Recording the lattice here means refresh re-centres only when the lattice changes, not
        // on every atom edit, and so keeps the user's zoom.
        double[][] lattice = this.cell.copyLattice();
        this.centeredLattice = lattice;
        Point3D mid = Point3D.ZERO;
        for (int i = 0; i < 3; i++) {
            // The centre is half of a+b+c; e.g. (5,5,5) for a 10x10x10 cube.
            mid = mid.add(0.5 * lattice[i][0], 0.5 * lattice[i][1], 0.5 * lattice[i][2]);
        }

        // the sphere around the centre holding the corners of the cell and the atoms is seen whole from the camera
        double radius = 1.0;
        for (int n = 0; n < 8; n++) {
            Point3D corner = Point3D.ZERO;
            for (int i = 0; i < 3; i++) {
                // Bit i of n decides whether vector i is added, so n = 0..7 visits the corners 0,
                // a, b, a+b, c, a+c, b+c and a+b+c.
                corner = (n >> i & 1) == 0 ? corner : corner.add(lattice[i][0], lattice[i][1], lattice[i][2]);
            }
            radius = Math.max(radius, corner.distance(mid));
        }
        for (Atom atom : this.cell.listAtoms(true)) {
            // Atoms outside the box, plus each drawn sphere radius, can widen the sphere so that
            // no atom is cut off at the edge.
            double atomRadius = this.design.getAtomScale() * ElementUtil.getCovalentRadius(atom.getAtomNum());
            radius = Math.max(radius, mid.distance(atom.getX(), atom.getY(), atom.getZ()) + atomRadius);
        }

        this.center.setX(-mid.getX());
        this.center.setY(-mid.getY());
        this.center.setZ(-mid.getZ());
        // A sphere of radius r fits in a cone of half-angle θ when the camera is r/sin θ away.
        // E.g. a 10 cube has r ≈ 8.66, so a 30° field of view puts the camera at about z = -33.5.
        this.camera.setTranslateZ(-radius / Math.sin(Math.toRadians(0.5 * this.camera.getFieldOfView())));
    }

    // changes of the cell are drawn once, after the changes in progress
    private void requestRefresh() {
        // Only the first notification of a burst queues a runLater. Later ones return until that
        // redraw starts, so many atom edits cost one redraw.
        synchronized (this) {
            if (this.refreshing) {
                return;
            }
            this.refreshing = true;
        }

        Platform.runLater(() -> {
            synchronized (this) {
                // The flag is cleared before drawing, so a change arriving during refresh queues
                // another redraw instead of being lost.
                this.refreshing = false;
            }
            this.refresh();
        });
    }

    // draws the cell anew
    private void refresh() {
        // Each call rebuilds every node from scratch; the lattice comparison uses deepEquals on a
        // fresh copy.
        if (!Arrays.deepEquals(this.centeredLattice, this.cell.copyLattice())) {
            this.setCellToCenter(); // a new lattice (e.g. a supercell) is brought into sight
        }
        this.subScene.setFill(this.design.getBackColor());

        Atom[] atoms = this.cell.listAtoms(true);
        // Coarse spheres (6 divisions instead of 24) are used while the cell reports reducing, or
        // when the atom count exceeds MAX_NUM_ATOMS_TO_RESOLVE_ATOMS.
        boolean reduced = this.cell.isReducingAtoms() || atoms.length > ConstantAtoms.MAX_NUM_ATOMS_TO_RESOLVE_ATOMS;
        List<javafx.scene.Node> nodes = new ArrayList<>();

        for (Atom atom : atoms) {
            Sphere sphere = new Sphere(this.design.getAtomScale() * ElementUtil.getCovalentRadius(atom.getAtomNum()), reduced ? 6 : 24);
            // The colour is looked up by the atom's label, so design colours set for its element
            // apply.
            sphere.setMaterial(new PhongMaterial(this.design.getAtomColor(atom.getName())));
            sphere.setTranslateX(atom.getX());
            sphere.setTranslateY(atom.getY());
            sphere.setTranslateZ(atom.getZ());
            nodes.add(sphere);
        }

        // Bonds need the design switch, the cell's flag and an atom count within
        // MAX_NUM_ATOMS_TO_RESOLVE_BONDS.
        if (this.design.isShowingBonds() && this.cell.isResolvingBonds() && atoms.length <= ConstantAtoms.MAX_NUM_ATOMS_TO_RESOLVE_BONDS) {
            this.addBonds(atoms, nodes);
        }

        if (this.design.isShowingCell()) {
            this.addCellBox(nodes);
        }

        // setAll swaps the old nodes for the new ones in a single change of the group's children.
        this.modelGroup.getChildren().setAll(nodes);
    }

    private void addBonds(Atom[] atoms, List<javafx.scene.Node> nodes) {
        // bin is the longest bond any atom here could have, twice 1.15 times the largest radius;
        // e.g. carbon only gives 2*1.15*0.76 = 1.748. Since rmax ≤ bin, bonded atoms lie in the
        // same or an adjacent box, so the 27 boxes around an atom hold all its bonds.
        double bin = 0.0;
        for (Atom atom : atoms) {
            bin = Math.max(bin, 2.0 * BOND_TOLERANCE * ElementUtil.getCovalentRadius(atom.getAtomNum()));
        }

        // atoms sorted into boxes of the longest bond, so that only neighbouring boxes are compared
        Map<String, List<Integer>> boxes = new HashMap<>();
        for (int n = 0; n < atoms.length; n++) {
            Atom atom = atoms[n];
            // The box index per axis is the floor of coordinate/bin, and it works for negative
            // coordinates as well.
            String key = (int) Math.floor(atom.getX() / bin) + "," + (int) Math.floor(atom.getY() / bin) + "," + (int) Math.floor(atom.getZ() / bin);
            boxes.computeIfAbsent(key, k -> new ArrayList<>()).add(n);
        }

        PhongMaterial[] materials = new PhongMaterial[2];
        for (int n1 = 0; n1 < atoms.length; n1++) {
            Atom atom1 = atoms[n1];
            int ix = (int) Math.floor(atom1.getX() / bin);
            int iy = (int) Math.floor(atom1.getY() / bin);
            int iz = (int) Math.floor(atom1.getZ() / bin);
            double r1 = ElementUtil.getCovalentRadius(atom1.getAtomNum());

            for (int i = ix - 1; i <= ix + 1; i++) {
                for (int j = iy - 1; j <= iy + 1; j++) {
                    for (int k = iz - 1; k <= iz + 1; k++) {
                        for (int n2 : boxes.getOrDefault(i + "," + j + "," + k, List.of())) {
                            // Only partners with a larger index are taken, so each pair, and each
                            // bond, is handled once.
                            if (n2 <= n1) {
                                continue;
                            }

                            Atom atom2 = atoms[n2];
                            Point3D p1 = new Point3D(atom1.getX(), atom1.getY(), atom1.getZ());
                            Point3D p2 = new Point3D(atom2.getX(), atom2.getY(), atom2.getZ());
                            double dist = p1.distance(p2);
                            double rmax = BOND_TOLERANCE * (r1 + ElementUtil.getCovalentRadius(atom2.getAtomNum()));
                            // Pairs closer than 0.1 count as overlapping atoms, which would give a
                            // zero-length stick, and are skipped.
                            if (dist < 0.1 || dist > rmax) {
                                continue;
                            }

                            // The bond is split at its midpoint into two half-sticks, each in the
                            // colour of the atom at its end.
                            Point3D mid = p1.midpoint(p2);
                            materials[0] = new PhongMaterial(this.design.getAtomColor(atom1.getName()));
                            materials[1] = new PhongMaterial(this.design.getAtomColor(atom2.getName()));
                            nodes.add(createStick(p1, mid, this.design.getBondWidth(), materials[0]));
                            nodes.add(createStick(mid, p2, this.design.getBondWidth(), materials[1]));
                        }
                    }
                }
            }
        }
    }

    private void addCellBox(List<javafx.scene.Node> nodes) {
        double[][] lattice = this.cell.copyLattice();
        // Edges use the inverse of the background colour; e.g. a white background gives black
        // edges.
        PhongMaterial material = new PhongMaterial(this.design.getBackColor().invert());
        // Three vectors with four parallel edges each give the 12 edges of the parallelepiped.
        for (int i = 0; i < 3; i++) {
            Point3D a = new Point3D(lattice[i][0], lattice[i][1], lattice[i][2]);
            for (int j = 0; j < 4; j++) {
                // the 4 edges parallel to vector i start at 0, b, c, b+c (b, c: the other two vectors)
                Point3D start = Point3D.ZERO;
                int ib = (i + 1) % 3;
                int ic = (i + 2) % 3;
                if ((j & 1) != 0) {
                    start = start.add(lattice[ib][0], lattice[ib][1], lattice[ib][2]);
                }
                if ((j & 2) != 0) {
                    start = start.add(lattice[ic][0], lattice[ic][1], lattice[ic][2]);
                }
                nodes.add(createStick(start, start.add(a), CELL_LINE_WIDTH, material));
            }
        }
    }

    /**
     * A JavaFX Cylinder is centred on its origin along the y-axis, so it is placed at the midpoint
     * and turned from y onto the direction p1→p2.
     */
    private static Cylinder createStick(Point3D p1, Point3D p2, double radius, PhongMaterial material) {
        Point3D diff = p2.subtract(p1);
        Point3D mid = p1.midpoint(p2);
        // The height is the segment length; 8 divisions keep the many bond cylinders light.
        Cylinder cylinder = new Cylinder(radius, diff.magnitude(), 8);
        cylinder.setMaterial(material);
        cylinder.setTranslateX(mid.getX());
        cylinder.setTranslateY(mid.getY());
        cylinder.setTranslateZ(mid.getZ());

        // The rotation axis is y×diff and the angle is the one between y and diff. When diff is
        // parallel to y that cross product vanishes, so the downward case gets a 180° turn about x
        // instead.
        Point3D axis = Rotate.Y_AXIS.crossProduct(diff);
        if (axis.magnitude() > 1.0e-8) {
            cylinder.getTransforms().add(new Rotate(Rotate.Y_AXIS.angle(diff), axis));
        } else if (diff.getY() < 0.0) {
            cylinder.getTransforms().add(new Rotate(180.0, Rotate.X_AXIS));
        }
        return cylinder;
    }
}
