/*
 * Holds one structure that does not change: the constructor copies the cell rows, the names and
 * each coordinate row, and getCell hands out copies. Later changes to the caller's arrays
 * therefore do not reach it. Atoms share the indexes 0 to numAtoms()-1 in names and coords.
 */
package jalvazo.project.property.qe;

// a structure of a calculation: lattice vectors and Cartesian positions, in angstrom
public class QEProjectGeometry {

    private double[][] cell;

    private String[] names;

    private double[][] coords;

    public QEProjectGeometry(double[][] cell, String[] names, double[][] coords) {
        // Only the lengths of names and coords are compared; the cell is expected to have three
        // rows, and only rows 0 to 2 are copied.
        if (cell == null || names == null || coords == null || names.length != coords.length) {
            throw new IllegalArgumentException("cell, names or coords is null or of different lengths.");
        }

        this.cell = new double[][] { cell[0].clone(), cell[1].clone(), cell[2].clone() };
        this.names = names.clone();
        this.coords = new double[coords.length][];
        for (int i = 0; i < coords.length; i++) {
            this.coords[i] = coords[i].clone();
        }
    }

    public double[][] getCell() {
        return new double[][] { this.cell[0].clone(), this.cell[1].clone(), this.cell[2].clone() };
    }

    public int numAtoms() {
        return this.names.length;
    }

    public String getName(int index) {
        // The getters do no bounds checks, so a bad index throws ArrayIndexOutOfBoundsException.
        return this.names[index];
    }

    public double getX(int index) {
        return this.coords[index][0];
    }

    public double getY(int index) {
        return this.coords[index][1];
    }

    public double getZ(int index) {
        return this.coords[index][2];
    }
}
