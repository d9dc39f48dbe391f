/*
 * A mutable record of run step counts, an atom count and flags, which HMCProjectProperty loads
 * from the runinfo file or creates with defaults. Each accessor locks the instance, so a single
 * read or write is atomic. A series of gets, however, can see a mix of old and new values.
 * copyInfo reads every field under one lock and so returns a consistent snapshot.
 */
package jalvazo.project.property.slhmc;

public final class HMCProjectRuninfo {

    private int fpmdSteps;

    private int dftSteps;

    private int trainSteps;

    private int numAtoms;

    private boolean hmcAsNPT;

    private boolean usingAutoSteps;

    private boolean usingAprioriNPH;

    private boolean terminated;

    /**
     * A new instance starts with every count at zero and every flag false, the same state that
     * clearRuninfo restores.
     */
    public HMCProjectRuninfo() {
        this.clearRuninfo();
    }

    public synchronized int getFpmdSteps() {
        return this.fpmdSteps;
    }

    public synchronized void setFpmdSteps(int fpmdSteps) {
        this.fpmdSteps = fpmdSteps;
    }

    public synchronized int getDftSteps() {
        return this.dftSteps;
    }

    public synchronized void setDftSteps(int dftSteps) {
        this.dftSteps = dftSteps;
    }

    public synchronized int getTrainSteps() {
        return this.trainSteps;
    }

    public synchronized void setTrainSteps(int trainSteps) {
        this.trainSteps = trainSteps;
    }

    public synchronized int getNumAtoms() {
        return this.numAtoms;
    }

    public synchronized void setNumAtoms(int numAtoms) {
        this.numAtoms = numAtoms;
    }

    public synchronized boolean isHmcAsNPT() {
        return this.hmcAsNPT;
    }

    public synchronized void setHmcAsNPT(boolean hmcAsNPT) {
        this.hmcAsNPT = hmcAsNPT;
    }

    public synchronized boolean isUsingAutoSteps() {
        return this.usingAutoSteps;
    }

    public synchronized void setUsingAutoSteps(boolean usingAutoSteps) {
        this.usingAutoSteps = usingAutoSteps;
    }

    public synchronized boolean isUsingAprioriNPH() {
        return this.usingAprioriNPH;
    }

    public synchronized void setUsingAprioriNPH(boolean usingAprioriNPH) {
        this.usingAprioriNPH = usingAprioriNPH;
    }

    public synchronized boolean isTerminated() {
        return this.terminated;
    }

    public synchronized void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public synchronized void clearRuninfo() {
        this.fpmdSteps = 0;
        this.dftSteps = 0;
        this.trainSteps = 0;
        this.numAtoms = 0;
        this.hmcAsNPT = false;
        this.usingAutoSteps = false;
        this.usingAprioriNPH = false;
        this.terminated = false;
    }

    /**
     * The copy is a new object that no other thread holds, so only this instance's lock is needed.
     * The values set by its constructor are overwritten field by field.
     */
    public synchronized HMCProjectRuninfo copyInfo() {
        HMCProjectRuninfo info = new HMCProjectRuninfo();
        info.fpmdSteps = this.fpmdSteps;
        info.dftSteps = this.dftSteps;
        info.trainSteps = this.trainSteps;
        info.numAtoms = this.numAtoms;
        info.hmcAsNPT = this.hmcAsNPT;
        info.usingAutoSteps = this.usingAutoSteps;
        info.usingAprioriNPH = this.usingAprioriNPH;
        info.terminated = this.terminated;
        return info;
    }
}
