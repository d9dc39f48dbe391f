/*
 * Supplies the NNP-specific views for the shared ResultAction: a result explorer and a result file
 * tree. Both factories return null when the controller or project is null. The file tree also
 * returns null when its constructor throws an IOException, after printing the trace, so callers
 * get null rather than an exception.
 */
package jalvazo.app.project.viewer.result.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.nnp.NNPFXResultFileTree;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.project.nnp.NNPProject;

import java.io.IOException;

public class NNPResultAction extends ResultAction<NNPProject> {

    public NNPResultAction(NNPProject project, NLFXProjectController controller) {
        super(project, controller);
    }

    @Override
    protected NNPFXResultExplorer createExplorer(NLFXProjectController controller, NNPProject project) {
        if (controller == null || project == null) {
            return null;
        }

        return new NNPFXResultExplorer(controller, project);
    }

    @Override
    protected NNPFXResultFileTree createFileTree(NLFXProjectController controller, NNPProject project) {
        if (controller == null || project == null) {
            return null;
        }

        try {
            return new NNPFXResultFileTree(controller, project);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
