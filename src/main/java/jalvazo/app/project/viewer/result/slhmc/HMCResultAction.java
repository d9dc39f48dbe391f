/*
 * Gives ResultAction its HMC-specific explorer and result file tree. Both factory methods return
 * null when the controller or project is null. createFileTree also returns null when building the
 * tree throws IOException, after printing the stack trace.
 */
package jalvazo.app.project.viewer.result.slhmc;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.slhmc.HMCFXResultFileTree;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.project.slhmc.HMCProject;

import java.io.IOException;

/**
 * The type parameter ties the explorer and file tree built here to HMCProject.
 */
public class HMCResultAction extends ResultAction<HMCProject> {

    public HMCResultAction(HMCProject project, NLFXProjectController projectController) {
        super(project, projectController);
    }

    @Override
    protected HMCFXResultExplorer createExplorer(NLFXProjectController projectController, HMCProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        return new HMCFXResultExplorer(projectController, project);
    }

    @Override
    protected HMCFXResultFileTree createFileTree(NLFXProjectController projectController, HMCProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        // HMCFXResultFileTree's constructor declares IOException, so the failure is turned into a
        // null tree here rather than passed on.
        try {
            return new HMCFXResultFileTree(projectController, project);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
