package jalvazo.app.project.editor.result.slhmc;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.project.slhmc.HMCProject;

import java.io.IOException;

// the files of SLHMC in the project folder: inputs, scripts, logs, results, the working folder and the force field
public class HMCFXResultFileTree extends NLFXResultFileTree<HMCProject> {

    public HMCFXResultFileTree(NLFXProjectController projectController, HMCProject project) throws IOException {
        super(projectController, project);
    }

    @Override
    protected boolean isShown(String name) {
        return super.isShown(name) && (name.contains("slhmc") || name.contains("nnp") || name.equals(this.project.getCrashFileName())
                || name.equals(ForceFieldUtil.getNeuralMDFileName()));
    }
}
