package jalvazo.project.property.nnm;

import jalvazo.project.property.SubProjectStatus;

public final class NNMProjectStatus extends SubProjectStatus {

    private int calcCount = 0;

    private boolean calculating = false;

    public synchronized void updateCalculationCount() {
        this.updateDate();
        this.calcCount++;
    }

    public synchronized void setCalculating(boolean calculating) {
        this.calculating = calculating;
    }
}
