package jalvazo.project.property.tb3;

import java.util.ArrayList;
import java.util.List;

// the calculations of a ThreeBodyTB project: SCFs and relaxations done or going on, and which steps of the job run
public class TB3ProjectStatus {

    private int scfCount = 0;

    private int optCount = 0;

    private boolean calculatingScf = false;

    private boolean calculatingOpt = false;

    private List<Boolean> runningConditions = new ArrayList<>();

    public synchronized void clearRunningConditions() {
        this.runningConditions.clear();
    }

    public synchronized void addRunningCondition(boolean runningCondition) {
        this.runningConditions.add(runningCondition);
    }

    public synchronized boolean[] getRunningConditions() {
        boolean[] conditions = new boolean[this.runningConditions.size()];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = this.runningConditions.get(i);
        }
        return conditions;
    }

    public synchronized int getScfCount() {
        return this.scfCount;
    }

    public synchronized int getOptCount() {
        return this.optCount;
    }

    public synchronized boolean isCalculatingScf() {
        return this.calculatingScf;
    }

    public synchronized boolean isCalculatingOpt() {
        return this.calculatingOpt;
    }

    // a calculation starts: an SCF, and a relaxation if opt
    public synchronized void startCalculation(boolean opt) {
        this.calculatingScf = true;
        this.calculatingOpt = opt;
    }

    // the calculation going on has ended, and is counted
    public synchronized void endCalculation() {
        this.scfCount += this.calculatingScf ? 1 : 0;
        this.optCount += this.calculatingOpt ? 1 : 0;
        this.calculatingScf = false;
        this.calculatingOpt = false;
    }

    // nothing calculates any more (a step that did not end is not counted)
    public synchronized void stopCalculation() {
        this.calculatingScf = false;
        this.calculatingOpt = false;
    }
}
