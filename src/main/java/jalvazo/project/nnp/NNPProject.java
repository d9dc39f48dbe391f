package jalvazo.project.nnp;

import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.nnp.NNPProjectProperty;

// the NNP calculation of a project: the files that sannp reads and writes in the project folder
public class NNPProject extends SubProject {

    private static final String TRAIN_FILE_NAME = "nnp.train.data";

    private static final String TEST_FILE_NAME = "nnp.test.data";

    private static final String INP_FILE_NAME = "input.nnp";

    private static final String BEHLER_FILE_NAME = "behler.nnp";

    private static final String LOG_FILE_NAME = "log.nnp";

    private static final String ERR_FILE_NAME = "err.nnp";

    private static final String EXIT_FILE_NAME = "exit.nnp";

    private static final String GPU_CONF_FILE_NAME = "gpu.conf.nnp";

    private static final String CLASSICAL_FILE_NAME = "classical.nnp";

    private static final String CLASSICAL_CSV_FILE_NAME = "classical.nnp.csv";

    private static final String DATA_FILE_NAME = "data.nnp";

    private static final String DATA_E_FILE_NAME = "dataE.nnp";

    private static final String DATA_Q_FILE_NAME = "dataQ.nnp";

    private static final String GDIST_FILE_NAME = "gdist.nnp";

    private static final String TESTED_FILE_NAME = "tested.nnp";

    public static String nameOfGpuConfFile() {
        return GPU_CONF_FILE_NAME;
    }

    private NNPProjectProperty property;

    public NNPProject(Project parent) {
        super(parent);

        this.property = null;
    }

    public synchronized NNPProjectProperty getProperty() {
        if (this.property == null) {
            this.property = new NNPProjectProperty(this.getDirectoryPath(), CLASSICAL_CSV_FILE_NAME);
        }

        return this.property;
    }

    public String getTrainFileName() {
        return TRAIN_FILE_NAME;
    }

    public String getTestFileName() {
        return TEST_FILE_NAME;
    }

    // the input and symmetry-function files that sannp reads
    public String getRealInpFileName() {
        return INP_FILE_NAME;
    }

    public String getRealBehlerFileName() {
        return BEHLER_FILE_NAME;
    }

    // the input of a step, copied to the real input before the step runs (e.g. "input.nnp.train")
    public String getInpFileName(String ext) {
        return ext == null || ext.isEmpty() ? INP_FILE_NAME : INP_FILE_NAME + "." + ext;
    }

    public String getLogFileName(String ext) {
        return ext == null || ext.isEmpty() ? LOG_FILE_NAME : LOG_FILE_NAME + "." + ext;
    }

    public String getErrFileName(String ext) {
        return ext == null || ext.isEmpty() ? ERR_FILE_NAME : ERR_FILE_NAME + "." + ext;
    }

    public String getExitFileName() {
        return EXIT_FILE_NAME;
    }

    public String getGpuConfFileName() {
        return GPU_CONF_FILE_NAME;
    }

    // the fitted classical (LJ-like) potential: its parameters, and its curves as CSV
    public String getClassicalFileName() {
        return CLASSICAL_FILE_NAME;
    }

    public String getClassicalCsvFileName() {
        return CLASSICAL_CSV_FILE_NAME;
    }

    // scaling of the symmetry functions, energy and charge networks, distribution of symmetry functions
    public String getDataFileName() {
        return DATA_FILE_NAME;
    }

    public String getDataEFileName() {
        return DATA_E_FILE_NAME;
    }

    public String getDataQFileName() {
        return DATA_Q_FILE_NAME;
    }

    public String getGdistFileName() {
        return GDIST_FILE_NAME;
    }

    // reference and predicted values of the tested data, e.g. "tested.nnp.energy"
    public String getTestedFileName(String ext) {
        return ext == null || ext.isEmpty() ? TESTED_FILE_NAME : TESTED_FILE_NAME + "." + ext;
    }
}
