package jalvazo.com.path;

import jalvazo.com.env.Environments;

// the folders of NeuralMD (sannp, slhmc, ...) and its MPI, the number of GPUs to use and its licence file.
public final class NMDPath extends ProgramPath {

    private static final String PROP_NUM_GPUS = "neuralmd_num_gpus";

    private static NMDPath instance = null;

    public static synchronized NMDPath getInstance() {
        if (instance == null) {
            instance = new NMDPath();
        }
        return instance;
    }

    private NMDPath() {
        super("neuralmd");
    }

    public int getNumGPUs() {
        return Math.max(0, Environments.getProp().getIntProperty(PROP_NUM_GPUS, 0));
    }

    public void setNumGPUs(int numGPUs) {
        Environments.getProp().setProperty(PROP_NUM_GPUS, Math.max(0, numGPUs));
    }

    public String getLicensePath() {
        return this.getValue("license_path");
    }

    public void setLicensePath(String path) {
        this.setValue("license_path", path);
    }
}
