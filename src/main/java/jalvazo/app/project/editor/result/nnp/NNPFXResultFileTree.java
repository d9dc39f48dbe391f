package jalvazo.app.project.editor.result.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.project.nnp.NNPProject;

import java.io.IOException;

// the files of the NNP calculation in the project folder: inputs, data, logs, force field and results of sannp
public class NNPFXResultFileTree extends NLFXResultFileTree<NNPProject> {

    public NNPFXResultFileTree(NLFXProjectController projectController, NNPProject project) throws IOException {
        super(projectController, project);
    }

    @Override
    protected boolean isShown(String name) {
        return super.isShown(name) && (name.contains("nnp") || ForceFieldUtil.isReaxFileName(name));
    }
}
