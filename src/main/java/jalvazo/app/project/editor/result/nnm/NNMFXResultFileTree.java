package jalvazo.app.project.editor.result.nnm;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.project.nnm.NNMProject;

import java.io.IOException;

// the files of the NN Metropolis calculation in the project folder: input, logs, movies and the potential it walked with
public class NNMFXResultFileTree extends NLFXResultFileTree<NNMProject> {

    public NNMFXResultFileTree(NLFXProjectController projectController, NNMProject project) throws IOException {
        super(projectController, project);
    }

    @Override
    protected boolean isShown(String name) {
        return super.isShown(name) && (name.contains("nnm") || name.contains("sannp"));
    }
}
