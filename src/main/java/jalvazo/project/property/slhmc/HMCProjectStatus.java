/*
 * Status record for an slhmc project that adds a calculation count and a calculating flag to the
 * fields of SubProjectStatus.
 */
package jalvazo.project.property.slhmc;

import jalvazo.project.property.SubProjectStatus;

public final class HMCProjectStatus extends SubProjectStatus {

    private int calcCount = 0;

    private boolean calculating = false;

    public synchronized void clear() {
        this.calcCount = 0;
        this.calculating = false;
    }

    /**
     * Copies only the two fields declared here, not those of SubProjectStatus, and locks only this
     * instance.
     */
    public synchronized void copyStatusTo(HMCProjectStatus status) {
        if (status == null) {
            return;
        }

        status.calcCount = this.calcCount;
        status.calculating = this.calculating;
    }

    public synchronized int getCalculationCount() {
        return this.calcCount;
    }

    /**
     * Stamps the date through updateDate, then increments the count, both under this object's
     * lock.
     */
    public synchronized void updateCalculationCount() {
        this.updateDate();
        this.calcCount++;
    }

    public synchronized boolean isCalculating() {
        return this.calculating;
    }

    public synchronized void setCalculating(boolean calculating) {
        this.calculating = calculating;
    }
}
