package jalvazo.project.lammps;

import jalvazo.project.Project;
import jalvazo.project.SubProject;

public class LMProject extends SubProject {

    private static final String DIRECTORY_NAME = "lammps.tmp";

    public LMProject(Project parent) {
        super(parent);
    }

    // the working folder of the calculation in the project folder (not downloaded while offline)
    public String getTemporaryDirectoryName() {
        return DIRECTORY_NAME;
    }
}
