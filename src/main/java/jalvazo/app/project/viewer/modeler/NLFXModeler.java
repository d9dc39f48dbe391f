/*
 * Edits a Cell in place. makeSupercell scales the lattice vectors by integer counts and copies the
 * atoms into each extra image. placeAdsorbate reads an XYZ molecule and adds its atoms above the
 * highest atom, measured along the surface normal. Both wrap their changes in
 * holdChanges/releaseChanges, with the release in finally so an exception still ends the batch.
 * The constructor builds a GridPane whose buttons call these static methods on the cell it was
 * given and report failures in an error alert.
 */
package jalvazo.app.project.viewer.modeler;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorbateType;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;

import java.io.BufferedReader;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

// the modeler of a project tab: makes a supercell, and places an adsorbate molecule on a slab
public final class NLFXModeler {

	/**
	 * Upper bound of each supercell spinner, so a supercell has at most 20 x 20 x 20 = 8000
	 * images.
	 */
	private static final int MAX_CELLS = 20;

	/**
	 * Starting value of the height spinner, shown under the label Height [A].
	 */
	private static final double DEFAULT_HEIGHT = 2.0;

	// the lattice becomes (na a, nb b, nc c), the atoms repeated in it
	public static void makeSupercell(Cell cell, int na, int nb, int nc) throws ZeroVolumCellException {
		// A null cell or any count below one leaves the cell untouched; counts 1, 1, 1 keep the
		// lattice and add no atoms.
		if (cell == null || na < 1 || nb < 1 || nc < 1) {
			return;
		}

		double[][] lattice = cell.copyLattice();
		double[][] superLattice = new double[3][3];
		int[] counts = { na, nb, nc };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Row i is lattice vector i, so only that vector is scaled: counts 2, 3, 1 double
				// a, triple b and keep c.
				superLattice[i][j] = counts[i] * lattice[i][j];
			}
		}

		// The atoms are listed before any are added, so the loops below copy only the original
		// atoms.
		Atom[] atoms = cell.listAtoms(true);
		cell.holdChanges();
		try {
			cell.moveLattice(superLattice, 0);
			for (int ia = 0; ia < na; ia++) {
				for (int ib = 0; ib < nb; ib++) {
					for (int ic = 0; ic < nc; ic++) {
						// The (0, 0, 0) image is the atoms already in the cell, so it is skipped.
						if (ia == 0 && ib == 0 && ic == 0) {
							continue;
						}
						for (Atom atom : atoms) {
							// Each copy is shifted by ia a + ib b + ic c in Cartesian components;
							// with ia = 1, ib = 0, ic = 1 the atom moves by a + c.
							cell.addAtom(new Atom(atom.getName(),
									atom.getX() + ia * lattice[0][0] + ib * lattice[1][0] + ic * lattice[2][0],
									atom.getY() + ia * lattice[0][1] + ib * lattice[1][1] + ic * lattice[2][1],
									atom.getZ() + ia * lattice[0][2] + ib * lattice[1][2] + ic * lattice[2][2]));
						}
					}
				}
			}
		} finally {
			cell.releaseChanges();
		}
	}

	// the molecule's first atom goes at the height over the top atom of the slab; its z-axis along the normal of (a, b)
	public static void placeAdsorbate(Cell cell, AdsorbateType adsorbateType, double height) throws IOException {
		// A null cell or adsorbate does nothing; a missing or unreadable atoms file throws
		// IOException to the caller.
		if (cell == null || adsorbateType == null) {
			return;
		}

		XYZGeometry molecule = null;
		try (BufferedReader reader = adsorbateType.openAtomsFile()) {
			// Only the first frame of the XYZ data is used; the reader is closed before the cell
			// is touched.
			molecule = new XYZMovieData(reader).getGeometry(0);
		}

		double[][] lattice = cell.copyLattice();
		Point3D vecA = new Point3D(lattice[0][0], lattice[0][1], lattice[0][2]);
		Point3D vecB = new Point3D(lattice[1][0], lattice[1][1], lattice[1][2]);
		Point3D normal = vecA.crossProduct(vecB).normalize();
		Point3D unitU = vecA.normalize();
		// unitU, unitV and normal form a right-handed orthonormal frame: unitU lies along a,
		// normal is perpendicular to a and b, and unitV completes the frame in the a-b plane.
		Point3D unitV = normal.crossProduct(unitU);

		Point3D top = Point3D.ZERO;
		// This starts below any projection, so the first atom always sets top; with no atoms, top
		// stays at the origin.
		double topHeight = -Double.MAX_VALUE;
		for (Atom atom : cell.listAtoms(true)) {
			Point3D position = new Point3D(atom.getX(), atom.getY(), atom.getZ());
			// Height is the projection on the normal, not z, so the top is found correctly in
			// slanted cells.
			if (position.dotProduct(normal) > topHeight) {
				topHeight = position.dotProduct(normal);
				top = position;
			}
		}

		// The molecule's first atom lands here; with height 2.0 it sits 2.0 out from the top atom
		// along the normal.
		Point3D origin = top.add(normal.multiply(height));
		String[] names = molecule.getNames();
		double[] coords = molecule.getCoordinates();
		cell.holdChanges();
		try {
			for (int i = 0; i < names.length; i++) {
				// coords holds x, y, z per atom. Each atom's offset from the first atom maps x
				// onto unitU, y onto unitV and z onto the normal. For example, an offset (0, 0,
				// 1.2) places the atom 1.2 further from the surface.
				Point3D position = origin.add(unitU.multiply(coords[3 * i] - coords[0]))
						.add(unitV.multiply(coords[3 * i + 1] - coords[1])).add(normal.multiply(coords[3 * i + 2] - coords[2]));
				cell.addAtom(new Atom(names[i], position.getX(), position.getY(), position.getZ()));
			}
		} finally {
			cell.releaseChanges();
		}
	}

	private GridPane pane;

	public NLFXModeler(Cell cell) {
		if (cell == null) {
			throw new IllegalArgumentException("cell is null.");
		}

		this.pane = new GridPane();
		this.pane.setHgap(6.0);
		this.pane.setVgap(8.0);
		this.pane.setPadding(new Insets(10.0));

		Spinner<Integer> spinnerA = new Spinner<>(1, MAX_CELLS, 1);
		Spinner<Integer> spinnerB = new Spinner<>(1, MAX_CELLS, 1);
		Spinner<Integer> spinnerC = new Spinner<>(1, MAX_CELLS, 1);
		Button supercellButton = new Button("Make Supercell");
		// The spinner values are read at press time, and the cell given to the constructor is
		// changed directly.
		supercellButton.setOnAction(event -> {
			try {
				makeSupercell(cell, spinnerA.getValue(), spinnerB.getValue(), spinnerC.getValue());
			} catch (ZeroVolumCellException e) {
				showError("Cannot make the supercell.", e);
			}
		});
		this.pane.addRow(0, new Label("Supercell  a"), spinnerA);
		this.pane.addRow(1, new Label("b"), spinnerB);
		this.pane.addRow(2, new Label("c"), spinnerC);
		this.pane.add(supercellButton, 1, 3);

		ComboBox<AdsorbateType> adsorbateCombo = new ComboBox<>();
		adsorbateCombo.getItems().setAll(AdsorbateType.getAdsorbateTypes());
		// With no adsorbate types the combo value is null, and placeAdsorbate then does nothing.
		adsorbateCombo.getSelectionModel().selectFirst();
		Spinner<Double> heightSpinner = new Spinner<>(0.5, 10.0, DEFAULT_HEIGHT, 0.1);
		Button adsorbButton = new Button("Place on Surface");
		adsorbButton.setOnAction(event -> {
			try {
				placeAdsorbate(cell, adsorbateCombo.getValue(), heightSpinner.getValue());
			} catch (IOException e) {
				showError("Cannot place the adsorbate.", e);
			}
		});
		// Row 4 stays empty, which separates the supercell group from the adsorbate group.
		this.pane.addRow(5, new Label("Adsorbate"), adsorbateCombo);
		this.pane.addRow(6, new Label("Height [A]"), heightSpinner);
		this.pane.add(adsorbButton, 1, 7);
	}

	/**
	 * Prints the stack trace, then shows a modal error alert with the exception message;
	 * showAndWait blocks until it is closed.
	 */
	private static void showError(String header, Exception e) {
		e.printStackTrace();
		Alert alert = new Alert(AlertType.ERROR);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);
		alert.setHeaderText(header);
		alert.setContentText(e.getMessage());
		alert.showAndWait();
	}

	public Node getNode() {
		return this.pane;
	}
}
