package jalvazo.project.nnm;

import jalvazo.project.Project;
import jalvazo.project.SubProject;

public class NNMProject extends SubProject {

    private static final String DFT_DIRECTORY_NAME = "nnm.dft";

    private static final String MOVIE_DIRECTORY_NAME = "nnm.movie";

    public NNMProject(Project parent) {
        super(parent);
    }

    public String getDftDirectoryName() {
        return DFT_DIRECTORY_NAME;
    }

    public String getMovieDirectoryName() {
        return MOVIE_DIRECTORY_NAME;
    }
}
