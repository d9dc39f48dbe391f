package jalvazo.project.nnp;

import jalvazo.project.Project;
import jalvazo.project.SubProject;

public class NNPProject extends SubProject {

    private static final String TRAIN_FILE_NAME = "nnp.train.data";

    private static final String TEST_FILE_NAME = "nnp.test.data";

    public NNPProject(Project parent) {
        super(parent);
    }

    public String getTrainFileName() {
        return TRAIN_FILE_NAME;
    }

    public String getTestFileName() {
        return TEST_FILE_NAME;
    }
}
