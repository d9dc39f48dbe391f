/*
 * supplies the LAMMPS pieces of the result mode: an LMFXResultExplorer and an NLFXResultFileTree.
 * Either factory can give null, and showResult then returns false without showing anything.
 */
package jalvazo.app.project.viewer.result.lammps;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.project.lammps.LMProject;

import java.io.IOException;

public class LMResultAction extends ResultAction<LMProject> {

    public LMResultAction(LMProject project, NLFXProjectController projectController) {
        super(project, projectController);
    }

    @Override
    protected LMFXResultExplorer createExplorer(NLFXProjectController projectController, LMProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        return new LMFXResultExplorer(projectController, project);
    }

    @Override
    protected NLFXResultFileTree<LMProject> createFileTree(NLFXProjectController projectController, LMProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        try {
            // an IOException from building the file tree is printed, and the null returned makes
            // showResult return false.
            return new NLFXResultFileTree<>(projectController, project);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
