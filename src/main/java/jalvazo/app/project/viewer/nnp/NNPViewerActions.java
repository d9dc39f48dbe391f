/*
 * Connects an NNP sub-project to the generic viewer framework: the factory methods build the NNP
 * item set, editor action, input file, run dialog and result action, and most return null when the
 * controller or sub-project is missing. setParentMode stores the mode to return to under a key in
 * the project, and createViewerItemSet reads it back to choose between the short and full menu.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.app.project.viewer.input.nnp.NNPAlternativeEditorAction;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.app.project.viewer.inputfile.nnp.NNPFXInputFile;
import jalvazo.app.project.viewer.result.nnp.NNPResultAction;
import jalvazo.app.project.viewer.run.nnp.NNPFXRunDialog;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.nnp.NNPProject;

import java.io.IOException;

public final class NNPViewerActions extends ViewerActions<NNPProject> {

    /**
     * Key of the parent mode in the project's object store.
     */
    private static final String PARENT_MODE = "nnpMenuParentMode";

    /**
     * Both arguments must be non-null or nothing is recorded; the pair is also passed to
     * setUnsavableMode before parentMode is stored under PARENT_MODE.
     */
    public static void setParentMode(Project project, ProjectMode parentMode) {
        if (project != null && parentMode != null) {
            project.setUnsavableMode(ProjectMode.NNP, parentMode);
            project.setAnyObject(PARENT_MODE, parentMode);
        }
    }

    public NNPViewerActions(Project project, NLFXProjectController controller) {
        super(project, controller);
    }

    @Override
    protected NNPProject createSubProject() {
        return this.project == null ? null : this.project.getNNPProject();
    }

    @Override
    protected NLFXViewerItemSet createViewerItemSet() {
        ProjectMode parentMode = null;

        Object obj = this.project == null ? null : this.project.getAnyObject(PARENT_MODE);
        // Any stored value that is not a ProjectMode is ignored, leaving parentMode null and the
        // full menu.
        if (obj != null && (obj instanceof ProjectMode)) {
            parentMode = (ProjectMode) obj;
        }

        return new NNPFXViewerItemSet(parentMode);
    }

    @Override
    protected NLFXViewerIcon createViewerIcon() {
        return null;
    }

    @Override
    protected AlternativeEditorAction<NNPProject> createAlternativeEditorAction(NLFXProjectController controller, NNPProject subProject) {
        return controller == null || subProject == null ? null : new NNPAlternativeEditorAction(subProject, controller);
    }

    @Override
    protected NLFXInputFile<?> createInputFile(NLFXProjectController controller, NNPProject subProject) {
        if (controller == null || subProject == null) {
            return null;
        }

        // A failed construction is printed and returns null, the same result as missing arguments.
        NLFXInputFile<?> inputFile = null;
        try {
            inputFile = new NNPFXInputFile(controller, subProject);
        } catch (IOException e) {
            e.printStackTrace();
            inputFile = null;
        }

        return inputFile;
    }

    @Override
    protected NNPFXRunDialog createRunDialog(NNPProject subProject) {
        return subProject == null ? null : new NNPFXRunDialog(subProject, this);
    }

    @Override
    protected NNPResultAction createResultAction(NLFXProjectController controller, NNPProject subProject) {
        return controller == null || subProject == null ? null
                : new NNPResultAction(subProject, controller);
    }
}
