/*
 * Supplies the NN Metropolis tab's parts to ViewerActions: the NNM sub-project of the project, its
 * items, icon, run dialog and result action. It returns null for both the alternative editor and
 * the input file, so the tab has neither. The run dialog is given this object along with the
 * sub-project. The result action is built only when both the controller and the sub-project exist.
 */
package jalvazo.app.project.viewer.nnm;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.NLFXViewerItem;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.app.project.viewer.result.nnm.NNMResultAction;
import jalvazo.app.project.viewer.run.nnm.NNMFXRunDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.Project;
import jalvazo.project.nnm.NNMProject;

// the NN Metropolis tab: the structure walked (atoms viewer, modeler, designer), run and result
public final class NNMViewerActions extends ViewerActions<NNMProject> {

    public NNMViewerActions(Project project, NLFXProjectController controller) {
        super(project, controller);
    }

    @Override
    protected NNMProject createSubProject() {
        return this.project == null ? null : this.project.getNNMProject();
    }

    @Override
    protected NLFXViewerItemSet createViewerItemSet() {
        return new NLFXViewerItemSet() {
            @Override
            public NLFXViewerItem[] getItems() {
                // Unlike the ManyQE tab, this set adds modeler and designer items and leaves out
                // the grand-project item.
                return new NLFXViewerItem[] { this.getAtomsViewerItem(), this.getModelerItem(), this.getDesignerItem(),
                        this.getSaveFileItem(), this.getSaveAsFileItem(), this.getScreenShotItem(), this.getRunItem(),
                        this.getResultItem(), this.getChangeCalcItem() };
            }
        };
    }

    @Override
    protected NLFXViewerIcon createViewerIcon() {
        return new NLFXViewerIcon(SVGLibrary.SVGData.CALCULATOR, "NN Metropolis",
                NLFXViewerIcon.getColorStyle("white", "derive(navy, -10.0%)", "derive(gray, -14.0%)")) {
        };
    }

    // the input is made from the structure when it runs
    @Override
    protected AlternativeEditorAction<NNMProject> createAlternativeEditorAction(NLFXProjectController controller, NNMProject subProject) {
        return null;
    }

    @Override
    protected NLFXInputFile<?> createInputFile(NLFXProjectController controller, NNMProject subProject) {
        // Null as well: this sub-project has no input-file view.
        return null;
    }

    @Override
    protected NNMFXRunDialog createRunDialog(NNMProject subProject) {
        // The dialog gets this object itself, whereas the ManyQE dialog is wired through its
        // setOnHidden handler.
        return subProject == null ? null : new NNMFXRunDialog(subProject, this);
    }

    @Override
    protected NNMResultAction createResultAction(NLFXProjectController controller, NNMProject subProject) {
        // Null when either the controller or the sub-project is missing.
        return controller == null || subProject == null ? null : new NNMResultAction(subProject, controller);
    }
}
