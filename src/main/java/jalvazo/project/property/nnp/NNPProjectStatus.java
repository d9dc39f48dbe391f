/*
 * Holds counters, two running flags, a growing list of booleans and a type string for NNP jobs,
 * and every accessor takes the object's lock. clearRunningConditions followed by
 * addRunningCondition calls, in order, builds the condition list. getRunningConditions returns a
 * copy, so callers cannot change the stored array. NNPProjectProperty reads and writes instances
 * from its status file.
 */
package jalvazo.project.property.nnp;

import jalvazo.project.property.SubProjectStatus;

// status of the NNP calculation: counts of trainings and tests, the running one, which steps the last job ran
public final class NNPProjectStatus extends SubProjectStatus {

    /**
     * Only ever increased by one and never reset here, like testCount.
     */
    private int trainCount = 0;

    private int testCount = 0;

    private boolean calculatingTrain = false;

    private boolean calculatingTest = false;

    /**
     * Null means nothing recorded: after clearRunningConditions, getRunningConditions gives null
     * rather than an empty array.
     */
    private boolean[] runningConditions = null;

    /**
     * A free-form string, null until it is set.
     */
    private String latestType = null;

    public synchronized int getTrainCount() {
        return this.trainCount;
    }

    public synchronized int getTestCount() {
        return this.testCount;
    }

    public synchronized boolean isCalculatingTrain() {
        return this.calculatingTrain;
    }

    public synchronized void setCalculatingTrain(boolean calculatingTrain) {
        this.calculatingTrain = calculatingTrain;
    }

    public synchronized boolean isCalculatingTest() {
        return this.calculatingTest;
    }

    public synchronized void setCalculatingTest(boolean calculatingTest) {
        this.calculatingTest = calculatingTest;
    }

    public synchronized void updateTrainCount() {
        this.trainCount++;
    }

    public synchronized void updateTestCount() {
        this.testCount++;
    }

    public synchronized void clearRunningConditions() {
        this.runningConditions = null;
    }

    public synchronized void addRunningCondition(boolean runningCondition) {
        // Each call makes a new array one slot longer and copies into it, so n calls copy O(n²)
        // elements. For example, [true] plus false gives [true, false].
        int n = this.runningConditions == null ? 0 : this.runningConditions.length;
        boolean[] conditions = new boolean[n + 1];
        for (int i = 0; i < n; i++) {
            conditions[i] = this.runningConditions[i];
        }
        conditions[n] = runningCondition;
        this.runningConditions = conditions;
    }

    public synchronized boolean[] getRunningConditions() {
        return this.runningConditions == null ? null : this.runningConditions.clone();
    }

    public synchronized String getLatestType() {
        return this.latestType;
    }

    public synchronized void setLatestType(String latestType) {
        this.latestType = latestType;
    }
}
