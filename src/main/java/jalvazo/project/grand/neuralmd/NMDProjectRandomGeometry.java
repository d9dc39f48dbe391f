/*
 * Holds the settings and progress flags of one set of random geometries belonging to a project:
 * whether it is selected for training or testing, how it is created (method, number of geometries,
 * shift length), and whether it has been generated, posted for calculation, downloaded, or blocked
 * from downloading. Every accessor and mutator is synchronized on the instance, and
 * copyRandomGeometry copies all fields under the same lock. The constructor and
 * clearRandomGeometry both go through initialize, so a cleared object is in the same state as a
 * new one. Identity rests on projectName alone: equals and hashCode ignore every flag and setting.
 */
package jalvazo.project.grand.neuralmd;

public final class NMDProjectRandomGeometry {

    // project
    private String projectName;

    // flags of selection
    private boolean usedToTrain;
    private boolean usedToTest;

    // creation method
    private RandomGeometryMethod method;

    // creation conditions
    //   number of geometries to be created
    private int totalGeometries;
    //   maximum distance of shift
    private double shiftingLength;

    // flag of generation
    private boolean generated;

    // flag of calculation
    private boolean postedCalculation;
    private boolean postedSlhmcCalculation;

    // flag of obtaining results
    private boolean downloadedAllQEs;
    private boolean downloadedDoneSlhmc;

    // flags of obtaining results
    private boolean inhibitedDownloadingAllQEs;

    /**
     * Because the class is final, this protected constructor is reachable only from this package,
     * for example from copyRandomGeometry.
     */
    protected NMDProjectRandomGeometry() {
        this.initialize();
    }

    /**
     * Resets every field to its default. Both the constructor and clearRandomGeometry rely on
     * this, so a field added to the class must also be reset here.
     */
    private void initialize() {
        this.projectName = null;

        this.usedToTrain = false;
        this.usedToTest = false;

        this.method = null;

        this.totalGeometries = 0;
        this.shiftingLength = 0.0;

        this.generated = false;

        this.postedCalculation = false;
        this.postedSlhmcCalculation = false;

        this.downloadedAllQEs = false;
        this.downloadedDoneSlhmc = false;

        this.inhibitedDownloadingAllQEs = false;
    }

    /**
     * Also clears projectName, so afterwards the object hashes to 0 and equals any other object
     * whose name is null.
     */
    protected synchronized void clearRandomGeometry() {
        this.initialize();
    }

    /**
     * Builds a fresh object and then overwrites each field. Only this object's lock is held, which
     * is enough because the new object is not yet shared. The copy equals the source because
     * projectName is copied, and method is shared by reference, which is harmless because it is an
     * enum constant. A new field must also be copied here, or the copy silently keeps its default.
     */
    public synchronized NMDProjectRandomGeometry copyRandomGeometry() {
        NMDProjectRandomGeometry newRandomGeom = new NMDProjectRandomGeometry();

        newRandomGeom.projectName = this.projectName;

        newRandomGeom.usedToTrain = this.usedToTrain;
        newRandomGeom.usedToTest = this.usedToTest;

        newRandomGeom.method = this.method;

        newRandomGeom.totalGeometries = this.totalGeometries;
        newRandomGeom.shiftingLength = this.shiftingLength;

        newRandomGeom.generated = this.generated;

        newRandomGeom.postedCalculation = this.postedCalculation;
        newRandomGeom.postedSlhmcCalculation = this.postedSlhmcCalculation;

        newRandomGeom.downloadedAllQEs = this.downloadedAllQEs;
        newRandomGeom.downloadedDoneSlhmc = this.downloadedDoneSlhmc;

        newRandomGeom.inhibitedDownloadingAllQEs = this.inhibitedDownloadingAllQEs;

        return newRandomGeom;
    }

    public synchronized String getProjectName() {
        return this.projectName;
    }

    /**
     * Renaming changes hashCode and equals, so an instance stored in a hash-based collection has
     * to be taken out before its name changes.
     */
    protected synchronized void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public synchronized boolean isUsedToTrain() {
        return this.usedToTrain;
    }

    public synchronized void setUsedToTrain(boolean usedToTrain) {
        this.usedToTrain = usedToTrain;
    }

    public synchronized boolean isUsedToTest() {
        return this.usedToTest;
    }

    public synchronized void setUsedToTest(boolean usedToTest) {
        this.usedToTest = usedToTest;
    }

    public synchronized RandomGeometryMethod getMethod() {
        return this.method;
    }

    public synchronized void setMethod(RandomGeometryMethod method) {
        this.method = method;
    }

    public synchronized int getTotalGeometries() {
        return this.totalGeometries;
    }

    public synchronized void setTotalGeometries(int totalGeometries) {
        this.totalGeometries = totalGeometries;
    }

    public synchronized double getShiftingLength() {
        return this.shiftingLength;
    }

    public synchronized void setShiftingLength(double shiftingLength) {
        this.shiftingLength = shiftingLength;
    }

    public synchronized boolean isGenerated() {
        return this.generated;
    }

    public synchronized void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public synchronized boolean isPostedQEsCalculation() {
        return this.postedCalculation;
    }

    /**
     * The QEs-calculation property is stored in the field postedCalculation.
     */
    public synchronized void setPostedQEsCalculation(boolean postedQEsCalculation) {
        this.postedCalculation = postedQEsCalculation;
    }

    public synchronized boolean isPostedSlhmcCalculation() {
        return this.postedSlhmcCalculation;
    }

    public synchronized void setPostedSlhmcCalculation(boolean postedSlhmcCalculation) {
        this.postedSlhmcCalculation = postedSlhmcCalculation;
    }

    public synchronized boolean isDownloadedAllQEs() {
        return this.downloadedAllQEs;
    }

    public synchronized void setDownloadedAllQEs(boolean downloadedAllQEs) {
        this.downloadedAllQEs = downloadedAllQEs;
    }

    public synchronized boolean isDownloadedDoneSlhmc() {
        return this.downloadedDoneSlhmc;
    }

    public synchronized void setDownloadedDoneSlhmc(boolean downloadedDoneSlhmc) {
        this.downloadedDoneSlhmc = downloadedDoneSlhmc;
    }

    public synchronized boolean isInhibitedDownloadingAllQEs() {
        return this.inhibitedDownloadingAllQEs;
    }

    /**
     * Writes the flag that isInhibitedDownloadingAllQEs reads.
     */
    public synchronized void setInhibitedAllQEs(boolean inhibitedDownloadingAllQEs) {
        this.inhibitedDownloadingAllQEs = inhibitedDownloadingAllQEs;
    }

    @Override
    public synchronized String toString() {
        // Falls back to "no-name" when no project name is set.
        return this.projectName == null ? "no-name" : this.projectName;
    }

    @Override
    public synchronized int hashCode() {
        // Derived from projectName only, with 0 for null, which matches equals: objects that are
        // equal always produce the same hash.
        return this.projectName == null ? 0 : this.projectName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        NMDProjectRandomGeometry otherRandomGeom = (NMDProjectRandomGeometry) obj;

        String thisProjectName = this.getProjectName();
        String otherProjectName = otherRandomGeom.getProjectName();
        // Two objects whose names are both null count as equal. A null name never equals a
        // non-null one.
        if (thisProjectName == null) {
            if (thisProjectName == otherProjectName) {
                return true;
            } else {
                return false;
            }
        } else {
            return thisProjectName.equals(otherProjectName);
        }
    }
}
