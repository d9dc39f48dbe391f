/*
 * Extends XYZGeometry with the energy, stress and per-atom forces of one relaxation step. Stress
 * is copied on the way in and out. The force list grows to fit the largest index set, and
 * getMaxForce reduces it to the largest force magnitude.
 */
package jalvazo.project.property.tb3;

import jalvazo.project.property.xyz.XYZGeometry;

import java.util.ArrayList;
import java.util.List;

// a step of a ThreeBodyTB relaxation: its structure, energy [eV], forces [eV/Angs] and stress [eV/Angs^3]
public class TB3ProjectGeometry extends XYZGeometry {

    private double energy;

    private double[][] stress;

    private List<double[]> forces;

    public TB3ProjectGeometry() {
        super();
        this.energy = 0.0;
        this.stress = null;
        this.forces = new ArrayList<>();
    }

    public synchronized double getEnergy() {
        return this.energy;
    }

    public synchronized void setEnergy(double energy) {
        this.energy = energy;
    }

    /**
     * The cell is the lattice under another name, with no locking of its own.
     */
    public double[][] getCell() {
        return this.getLattice();
    }

    public void setCell(double[][] cell) {
        this.setLattice(cell);
    }

    public synchronized double[][] getStress() {
        // Only the first three rows are copied, on read and on write.
        return this.stress == null ? null : new double[][] { this.stress[0].clone(), this.stress[1].clone(), this.stress[2].clone() };
    }

    public synchronized void setStress(double[][] stress) {
        this.stress = stress == null ? null : new double[][] { stress[0].clone(), stress[1].clone(), stress[2].clone() };
    }

    public synchronized void setForce(int index, double fx, double fy, double fz) {
        // Pads with zero vectors up to index so that set cannot fail. For example, setForce(2,
        // ...) on an empty list adds three zero entries and then replaces the third. Atoms never
        // set count as zero force.
        while (this.forces.size() <= index) {
            this.forces.add(new double[3]);
        }
        this.forces.set(index, new double[] { fx, fy, fz });
    }

    // the largest force on an atom
    public synchronized double getMaxForce() {
        // Starting at 0.0 means no forces give 0.0. For example, forces (3, 4, 0) and (1, 0, 0)
        // give max(5, 1) = 5.
        double max = 0.0;
        for (double[] force : this.forces) {
            max = Math.max(max, Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]));
        }
        return max;
    }
}
