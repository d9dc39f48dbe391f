package jalvazo.project.slhmc;

import jalvazo.com.ssh.SSHServer;
import jalvazo.input.slhmc.HMCInput;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.slhmc.HMCProjectProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// the SLHMC calculation of a project: the files that slhmc reads and writes in the project folder
public class HMCProject extends SubProject {

    private static final String DIRECTORY_NAME = "slhmc.dat";

    private static final String INP_FILE_NAME = "input.slhmc";

    // the input of the project, kept apart from the input of a run
    private static final String PROJECT_INP_FILE_NAME = ".input.slhmc";

    private static final String QE_INP_FILE_NAME = "input.slhmc.qe";

    private static final String NNP_INP_FILE_NAME = "input.nnp";

    private static final String NNP_BEHLER_FILE_NAME = "behler.nnp";

    private static final String LOG_FILE_NAME = "log.slhmc";

    private static final String ERR_FILE_NAME = "err.slhmc";

    private static final String CRASH_FILE_NAME = "CRASH";

    public static final String FPMD_FILE_NAME = "fpmd.slhmc";

    public static final String PERDFT_FILE_NAME = "perdft.slhmc";

    public static final String PERTRAIN_FILE_NAME = "pertrain.slhmc";

    public static final String MOVIE_FILE_NAME = "movie.slhmc.xyz";

    private static final String TRAIN_FILE_NAME = "train.slhmc.data";

    private HMCProjectProperty property;

    private HMCInput input;

    public HMCProject(Project parent) {
        super(parent);

        this.property = null;
        this.input = null;
    }

    // the input kept in the project folder, or the default one
    public synchronized HMCInput getInput() {
        if (this.input == null) {
            File file = new File(this.getDirectory(), PROJECT_INP_FILE_NAME);
            try {
                if (file.isFile()) {
                    this.input = new HMCInput(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (this.input == null) {
                this.input = new HMCInput();
            }
        }

        return this.input;
    }

    public boolean saveInput() {
        try {
            Files.writeString(new File(this.getDirectory(), PROJECT_INP_FILE_NAME).toPath(), this.getInput().toString(),
                    StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized HMCProjectProperty getProperty() {
        if (this.property == null) {
            this.property = new HMCProjectProperty(this.getDirectoryPath());
        }

        return this.property;
    }

    // the server of the project's job, or null if it is on this machine
    public SSHServer getSSHServer() {
        return this.getParent().getRemoteSSHServer();
    }

    // the working folder of the calculation in the project folder (not downloaded while offline)
    public String getDatDirectoryName() {
        return DIRECTORY_NAME;
    }

    public String getRealInpFileName() {
        return INP_FILE_NAME;
    }

    // the SCF input of QE for the DFT steps, and the input and symmetry functions of sannp for the training
    public String getQEInpFileName() {
        return QE_INP_FILE_NAME;
    }

    public String getNNPInpFileName() {
        return NNP_INP_FILE_NAME;
    }

    public String getNNPBehlerFileName() {
        return NNP_BEHLER_FILE_NAME;
    }

    public String getLogFileName() {
        return LOG_FILE_NAME;
    }

    public String getErrFileName() {
        return ERR_FILE_NAME;
    }

    public String getCrashFileName() {
        return CRASH_FILE_NAME;
    }

    // energies of the first-principles MD, of each DFT step (HMC trial) and of each training, the accepted geometries
    public String getFpmdFileName() {
        return FPMD_FILE_NAME;
    }

    public String getPerDftFileName() {
        return PERDFT_FILE_NAME;
    }

    public String getPerTrainFileName() {
        return PERTRAIN_FILE_NAME;
    }

    public String getMovieFileName() {
        return MOVIE_FILE_NAME;
    }

    // the training data made by the DFT steps (format of nnp.train.data)
    public String getTrainFileName() {
        return TRAIN_FILE_NAME;
    }
}
