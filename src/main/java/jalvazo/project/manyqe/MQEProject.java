package jalvazo.project.manyqe;

import jalvazo.project.Project;
import jalvazo.project.SubProject;

public class MQEProject extends SubProject {

    private static final String DIRECTORY_NAME = "manyqe.work";

    public MQEProject(Project parent) {
        super(parent);
    }

    // the working folder of the calculation in the project folder (not downloaded while offline)
    public String getWorkDirectoryName() {
        return DIRECTORY_NAME;
    }
}
