/*
 * Epochs and errors are kept in two parallel lists that addRMSE grows together, so index i of one
 * matches index i of the other. An index out of range reads as 0 or 0.0 instead of throwing.
 */
package jalvazo.project.property.nnp;

import java.util.ArrayList;
import java.util.List;

// the root-mean-square errors of one quantity, one per epoch of training, as the log of sannp gives them
public final class NNPProjectRMSEs {

    private List<Integer> epochs;

    private List<Double> rmses;

    public NNPProjectRMSEs() {
        this.epochs = new ArrayList<>();
        this.rmses = new ArrayList<>();
    }

    /**
     * Copies the other object's lists under its lock, then swaps them in under this lock. The two
     * locks are never held together, so two objects copying from each other cannot deadlock.
     */
    public void copyFrom(NNPProjectRMSEs other) {
        if (other == null || other == this) {
            return;
        }

        List<Integer> epochs;
        List<Double> rmses;
        synchronized (other) {
            epochs = new ArrayList<>(other.epochs);
            rmses = new ArrayList<>(other.rmses);
        }
        synchronized (this) {
            this.epochs = epochs;
            this.rmses = rmses;
        }
    }

    public synchronized void addRMSE(int epoch, double rmse) {
        this.epochs.add(epoch);
        this.rmses.add(rmse);
    }

    public synchronized int numRMSEs() {
        return this.rmses.size();
    }

    public synchronized int getEpoch(int i) {
        return i < 0 || i >= this.epochs.size() ? 0 : this.epochs.get(i);
    }

    public synchronized double getRMSE(int i) {
        return i < 0 || i >= this.rmses.size() ? 0.0 : this.rmses.get(i);
    }
}
