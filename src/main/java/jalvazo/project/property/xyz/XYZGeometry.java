/*
 * Holds one structure as two parallel lists, atom names and coordinate triples, plus an optional
 * 3x3 lattice. addAtom appends to both lists together, so entry i of getNames and triple i of
 * getCoordinates always describe the same atom.
 */
package jalvazo.project.property.xyz;

import java.util.ArrayList;
import java.util.List;

// one frame of an XYZ file: lattice, names and Cartesian coordinates [angstrom]
public class XYZGeometry {

    private double[][] lattice;

    private List<String> names;

    private List<double[]> coordinates;

    public XYZGeometry() {
        this.lattice = null;
        this.names = new ArrayList<>();
        this.coordinates = new ArrayList<>();
    }

    public synchronized double[][] getLattice() {
        if (this.lattice == null) {
            return null;
        }

        // Rows are copied on the way out and, in setLattice, on the way in, so changing a returned
        // or passed array leaves the stored lattice as it was.
        return new double[][] { this.lattice[0].clone(), this.lattice[1].clone(), this.lattice[2].clone() };
    }

    public synchronized void setLattice(double[][] lattice) {
        // Only the first three rows are read, so a non-null array needs at least three rows; null
        // removes the lattice.
        this.lattice = lattice == null ? null : new double[][] { lattice[0].clone(), lattice[1].clone(), lattice[2].clone() };
    }

    public synchronized void addAtom(String name, double x, double y, double z) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is empty.");
        }

        this.names.add(name);
        this.coordinates.add(new double[] { x, y, z });
    }

    public synchronized int numAtoms() {
        return this.names.size();
    }

    public synchronized String[] getNames() {
        return this.names.toArray(new String[0]);
    }

    // x1, y1, z1, x2, y2, z2, ...
    public synchronized double[] getCoordinates() {
        // Atom i fills indices 3i to 3i+2; with two atoms the array has length 6 and the second
        // atom's y is at index 4.
        double[] coords = new double[3 * this.coordinates.size()];
        for (int i = 0; i < this.coordinates.size(); i++) {
            System.arraycopy(this.coordinates.get(i), 0, coords, 3 * i, 3);
        }
        return coords;
    }
}
