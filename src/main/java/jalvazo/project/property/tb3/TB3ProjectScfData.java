/*
 * Collects the steps of one SCF run in order, together with whether it converged and its final
 * energy. Every method locks the instance, so copyScfData gives a snapshot that later additions or
 * clearScfData calls leave unchanged.
 */
package jalvazo.project.property.tb3;

import java.util.ArrayList;
import java.util.List;

// the iterations of the last SCF of ThreeBodyTB, and its final energy if it converged
public class TB3ProjectScfData {

    private List<TB3ProjectScfStep> steps = new ArrayList<>();

    private boolean converged = false;

    private double finalEnergy = 0.0;

    /**
     * The copy has its own list, so steps added here later do not appear in it, but it holds the
     * same step objects.
     */
    public synchronized TB3ProjectScfData copyScfData() {
        TB3ProjectScfData copy = new TB3ProjectScfData();
        copy.steps.addAll(this.steps);
        copy.converged = this.converged;
        copy.finalEnergy = this.finalEnergy;
        return copy;
    }

    public synchronized void clearScfData() {
        this.steps.clear();
        this.converged = false;
        this.finalEnergy = 0.0;
    }

    public synchronized void addScfStep(TB3ProjectScfStep scfStep) {
        // A null step is dropped, so numScfSteps counts only real steps.
        if (scfStep != null) {
            this.steps.add(scfStep);
        }
    }

    public synchronized int numScfSteps() {
        return this.steps.size();
    }

    public synchronized TB3ProjectScfStep getScfStep(int index) {
        // An index outside 0 to numScfSteps()-1 gives null rather than an exception; for example,
        // index 3 with three steps kept gives null.
        return index < 0 || index >= this.steps.size() ? null : this.steps.get(index);
    }

    public synchronized boolean isConverged() {
        return this.converged;
    }

    public synchronized void setConverged(boolean converged) {
        this.converged = converged;
    }

    public synchronized double getFinalEnergy() {
        return this.finalEnergy;
    }

    public synchronized void setFinalEnergy(double finalEnergy) {
        this.finalEnergy = finalEnergy;
    }
}
