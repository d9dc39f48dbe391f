package jalvazo.project.nnm;

import jalvazo.atoms.model.Cell;
import jalvazo.com.ssh.SSHServer;
import jalvazo.input.nnm.NNMInput;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.nnm.NNMProjectProperty;

// the NN Metropolis calculation of a project: sannp --metro walks the structure with the potential trained in the folder
public class NNMProject extends SubProject {

    private static final String DFT_DIRECTORY_NAME = "nnm.dft";

    private static final String MOVIE_DIRECTORY_NAME = "nnm.movie";

    private static final String INP_FILE_NAME = "input.nnm";

    private static final String LOG_FILE_NAME = "log.nnm";

    private static final String ERR_FILE_NAME = "err.nnm";

    // the trained potential that sannp reads: its own force field, scalings, networks and classical potential
    private static final String[] POTENTIAL_FILE_NAMES = {
            "ffield.sannp", "data.nnp", "dataE.nnp", "dataQ.nnp", "gdist.nnp", "classical.nnp" };

    private NNMProjectProperty property;

    public NNMProject(Project parent) {
        super(parent);

        this.property = null;
    }

    public String getDftDirectoryName() {
        return DFT_DIRECTORY_NAME;
    }

    public String getMovieDirectoryName() {
        return MOVIE_DIRECTORY_NAME;
    }

    public String getRealInpFileName() {
        return INP_FILE_NAME;
    }

    public String getLogFileName() {
        return LOG_FILE_NAME;
    }

    public String getErrFileName() {
        return ERR_FILE_NAME;
    }

    public String[] getPotentialFileNames() {
        return POTENTIAL_FILE_NAMES.clone();
    }

    // the input of a walk of the project's structure
    public NNMInput getInput() {
        Cell cell = this.getCell();
        return cell == null ? null : new NNMInput(cell);
    }

    public synchronized NNMProjectProperty getProperty() {
        if (this.property == null) {
            this.property = new NNMProjectProperty(this.getDirectoryPath(), MOVIE_DIRECTORY_NAME);
        }

        return this.property;
    }

    // the server of the latest calculation (null if it ran here or by Lambda)
    public SSHServer getSSHServer() {
        return this.getParent().getRemoteSSHServer();
    }
}
