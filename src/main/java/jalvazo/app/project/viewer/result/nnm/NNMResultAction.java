/*
 * Plugs NNM projects into the result action by creating the NNM explorer and result file tree,
 * each of which is null when the controller or project is missing.
 */
package jalvazo.app.project.viewer.result.nnm;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.nnm.NNMFXResultFileTree;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.project.nnm.NNMProject;

import java.io.IOException;

public class NNMResultAction extends ResultAction<NNMProject> {

    public NNMResultAction(NNMProject project, NLFXProjectController projectController) {
        super(project, projectController);
    }

    @Override
    protected NNMFXResultExplorer createExplorer(NLFXProjectController projectController, NNMProject project) {
        if (projectController == null || project == null) {
            return null;
        } else {
            return new NNMFXResultExplorer(projectController, project);
        }
    }

    @Override
    protected NNMFXResultFileTree createFileTree(NLFXProjectController projectController, NNMProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        try {
            return new NNMFXResultFileTree(projectController, project);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
