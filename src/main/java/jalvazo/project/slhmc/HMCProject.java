package jalvazo.project.slhmc;

import jalvazo.project.Project;
import jalvazo.project.SubProject;

public class HMCProject extends SubProject {

    private static final String DIRECTORY_NAME = "slhmc.dat";

    public HMCProject(Project parent) {
        super(parent);
    }

    // the working folder of the calculation in the project folder (not downloaded while offline)
    public String getDatDirectoryName() {
        return DIRECTORY_NAME;
    }
}
