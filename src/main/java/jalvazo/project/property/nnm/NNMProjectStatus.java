package jalvazo.project.property.nnm;

import jalvazo.project.property.SubProjectStatus;

public final class NNMProjectStatus extends SubProjectStatus {

    private int calcCount = 0;

    public synchronized void updateCalculationCount() {
        this.calcCount++;
    }

    // whether one is calculating is not kept: nothing reads it
    public synchronized void setCalculating(boolean calculating) {
    }
}
