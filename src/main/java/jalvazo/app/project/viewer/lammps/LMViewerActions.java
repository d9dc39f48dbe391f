/*
 * Wires a LAMMPS project into the generic viewer actions, supplying its icon, item set, input-file
 * view, run dialog and result action through the base-class factory methods. The constructor
 * registers prepareCalculation as the preparing hook for runs: it builds an LMInput through
 * LMFXInputFactory, set up for a Linux target when the run goes over SSH or through the lambda
 * runner, and can let the user edit the generated files in LMFXInputEditor. A false return from
 * the hook means preparation did not succeed.
 */
package jalvazo.app.project.viewer.lammps;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.app.project.viewer.inputfile.lammps.LMFXInputFile;
import jalvazo.app.project.viewer.result.lammps.LMResultAction;
import jalvazo.app.project.viewer.run.RunEvent;
import jalvazo.app.project.viewer.run.lammps.LMFXRunDialog;
import jalvazo.com.path.LMPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.Project;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.lammps.LMFXInputFactory;

import java.io.IOException;
import java.util.Optional;

public final class LMViewerActions extends ViewerActions<LMProject> {

    public LMViewerActions(Project project, NLFXProjectController projectController) {
        super(project, projectController);

        this.setPreparingCalculation((RunEvent<?> runEvent) -> {
            return this.prepareCalculation(runEvent);
        });
    }

    private boolean prepareCalculation(RunEvent<?> runEvent) {
        if (runEvent == null) {
            return false;
        }

        Project project = runEvent.getProject();
        LMProject lmProject = project == null ? null : project.getLMProject();
        if (lmProject == null) {
            return false;
        }

        LMFXInputFactory inputFactory = new LMFXInputFactory();

        // Remote settings apply only when no running node is set; SSH runs also take the binary,
        // M3GNet and CHGNet directories from the server, while lambda runs only set the Linux
        // flag.
        if (runEvent.getRunningNode() == null) {
            if (runEvent.getSSHRunner() != null) {
                SSHServer sshServer = runEvent.getSSHRunner().getSSHServer();
                inputFactory.setLinuxServer(true);
                inputFactory.setBinDirectory(sshServer);
                inputFactory.setM3GNetDirectory(sshServer);
                inputFactory.setCHGNetDirectory(sshServer);

            } else if (runEvent.getLambdaRunner() != null) {
                inputFactory.setLinuxServer(true);
            }
        }

        // A null input from the factory ends preparation with false.
        LMInput input = inputFactory.getInput(lmProject);
        if (input == null) {
            return false;
        }

        // With the free editor on, the dialog decides: OK with both files written gives true, and
        // a failed write, Close or an empty result all give false.
        if (LMPath.getInstance().usingFreeEditor()) {
            LMFXInputEditor inputEditor = new LMFXInputEditor(lmProject, inputFactory.isLinuxServer());
            Optional<Boolean> optEdited = inputEditor.showAndWait();
            if (optEdited != null && optEdited.isPresent()) {
                Boolean edited = optEdited.get();
                return edited == null ? false : edited.booleanValue();

            } else {
                return false;
            }

        } else {
            // Without the editor, the generated input is accepted as it is.
            return true;
        }
    }

    @Override
    protected LMProject createSubProject() {
        // Null when the base project is null or has no LAMMPS part.
        return this.project == null ? null : this.project.getLMProject();
    }

    @Override
    protected NLFXViewerItemSet createViewerItemSet() {
        return new LMFXViewerItemSet();
    }

    @Override
    protected NLFXViewerIcon createViewerIcon() {
        return new LMFXViewerIcon();
    }

    @Override
    protected AlternativeEditorAction<LMProject> createAlternativeEditorAction(NLFXProjectController prjCon, LMProject subPrj) {
        // No alternative editor is offered for LAMMPS projects.
        return null;
    }

    @Override
    protected LMFXInputFile createInputFile(NLFXProjectController prjCon, LMProject subPrj) {
        if (prjCon == null || subPrj == null) {
            return null;
        }

        // An IOException from building the input-file view is logged and turned into null.
        try {
            return new LMFXInputFile(prjCon, subPrj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected LMFXRunDialog createRunDialog(LMProject subPrj) {
        if (subPrj == null) {
            return null;
        }

        return new LMFXRunDialog(subPrj, this);
    }

    @Override
    protected LMResultAction createResultAction(NLFXProjectController prjCon, LMProject subPrj) {
        if (prjCon == null || subPrj == null) {
            return null;
        }

        return new LMResultAction(subPrj, prjCon);
    }
}
