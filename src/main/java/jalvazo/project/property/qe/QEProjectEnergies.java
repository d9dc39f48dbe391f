/*
 * Keeps energies in the order they were added, plus a converged flag, and every access takes the
 * object's lock. copyEnergies takes a snapshot of both under the lock, so a reader can use the
 * copy while a parser keeps adding.
 */
package jalvazo.project.property.qe;

import java.util.ArrayList;
import java.util.List;

// total energies (Ry, as pw.x prints them) of SCF iterations or of ionic steps, and whether they converged
public class QEProjectEnergies {

    private List<Double> energies;

    private boolean converged;

    public QEProjectEnergies() {
        this.energies = new ArrayList<>();
        this.converged = false;
    }

    public synchronized QEProjectEnergies copyEnergies() {
        QEProjectEnergies copy = new QEProjectEnergies();
        copy.energies.addAll(this.energies);
        copy.converged = this.converged;
        return copy;
    }

    public synchronized int numEnergies() {
        return this.energies.size();
    }

    public synchronized double getEnergy(int index) {
        // An index out of range throws IndexOutOfBoundsException; the stored Double is unboxed.
        return this.energies.get(index);
    }

    public synchronized void addEnergy(double energy) {
        this.energies.add(energy);
    }

    public synchronized boolean isConverged() {
        return this.converged;
    }

    public synchronized void setConverged(boolean converged) {
        this.converged = converged;
    }
}
