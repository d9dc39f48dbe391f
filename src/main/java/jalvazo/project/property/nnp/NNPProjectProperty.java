/*
 * Holds the NNP calculation state of one project folder. The status is loaded lazily from a hidden
 * file and written back on request. There are six RMSE series kept only in memory, the progress of
 * the classical fitting, and a factory for the classical potential CSV. Nothing but the status is
 * saved by this class.
 */
package jalvazo.project.property.nnp;

import jalvazo.project.property.SubProjectProperty;
import jalvazo.project.property.nnp.classical.NNPProjectPotential;
import jalvazo.project.property.nnp.classical.NNPProjectPotentialFactory;

import java.io.IOException;

// what the NNP calculation keeps: its status (saved), and the RMSEs and classical progress read from the logs
public final class NNPProjectProperty extends SubProjectProperty {

    /**
     * Relative to directoryPath, as readFile and writeFile take it.
     */
    private static final String FILE_NAME_STATUS = ".nnp.status";

    /**
     * Null until getStatus first runs, and never null after that.
     */
    private NNPProjectStatus status = null;

    /**
     * The six RMSE series are made here and never replaced, so callers may keep the references
     * they get.
     */
    private NNPProjectRMSEs rmseEnergies = new NNPProjectRMSEs();

    private NNPProjectRMSEs rmseForces = new NNPProjectRMSEs();

    private NNPProjectRMSEs rmseCharges = new NNPProjectRMSEs();

    private NNPProjectRMSEs rmseTestedEnergies = new NNPProjectRMSEs();

    private NNPProjectRMSEs rmseTestedForces = new NNPProjectRMSEs();

    private NNPProjectRMSEs rmseTestedCharges = new NNPProjectRMSEs();

    /**
     * Set together with classicalTotal under the lock, but a reader using the two getters one
     * after the other can see a step and a total from different updates.
     */
    private int classicalStep = 0;

    private int classicalTotal = 0;

    private NNPProjectPotentialFactory potentialFactory;

    public NNPProjectProperty(String directoryPath, String classicalCsvName) {
        super(directoryPath);

        // directoryPath is already set by the super constructor, so the relative CSV name can be
        // anchored here.
        this.potentialFactory = new NNPProjectPotentialFactory(classicalCsvName);
        this.potentialFactory.setPath(this.directoryPath);
    }

    public synchronized NNPProjectStatus getStatus() {
        if (this.status == null) {
            try {
                // A null result from readFile and a thrown IOException both end in a fresh status;
                // resolveGeometryOption runs only on a status that was loaded.
                this.status = this.readFile(FILE_NAME_STATUS, NNPProjectStatus.class);
                if (this.status != null) {
                    this.status.resolveGeometryOption();
                }
            } catch (IOException e) {
                this.status = null;
            }

            if (this.status == null) {
                this.status = new NNPProjectStatus();
            }
        }

        return this.status;
    }

    public synchronized void saveStatus() {
        try {
            // Going through getStatus means a status is never written as null; a failed write is
            // only printed, and the status in memory stays as it is.
            this.writeFile(FILE_NAME_STATUS, this.getStatus());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public NNPProjectRMSEs getRmseEnergies() {
        return this.rmseEnergies;
    }

    public NNPProjectRMSEs getRmseForces() {
        return this.rmseForces;
    }

    public NNPProjectRMSEs getRmseCharges() {
        return this.rmseCharges;
    }

    public NNPProjectRMSEs getRmseTestedEnergies() {
        return this.rmseTestedEnergies;
    }

    public NNPProjectRMSEs getRmseTestedForces() {
        return this.rmseTestedForces;
    }

    public NNPProjectRMSEs getRmseTestedCharges() {
        return this.rmseTestedCharges;
    }

    // steps done and all steps of the fitting of the classical potential
    public synchronized void setClassicalProgress(int step, int total) {
        // Both values are stored as given, with no checks.
        this.classicalStep = step;
        this.classicalTotal = total;
    }

    public synchronized int getClassicalStep() {
        return this.classicalStep;
    }

    public synchronized int getClassicalTotal() {
        return this.classicalTotal;
    }

    public NNPProjectPotentialFactory getPotentialFactory() {
        return this.potentialFactory;
    }

    public NNPProjectPotential getPotential() {
        // Returns whatever the single factory made in the constructor gives, which may be null.
        return this.potentialFactory.getProjectData();
    }
}
