/*
 * Builds the run dialog for an NNP project, where the user picks one of the NNPRunningType values.
 * The combo is filled with every value and preselects the type the project last ran, or Training
 * when none is stored. When the running type is requested, the current selection is written back
 * to the project as its latest type, so the next dialog opens on the same choice. MPI is available
 * only on Linux and local running on Linux or Windows. The runner factories return null for
 * missing inputs.
 */
package jalvazo.app.project.viewer.run.nnp;

import jalvazo.app.project.viewer.nnp.NNPViewerActions;
import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.nnp.NNPLambdaRunner;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.run.ssh.nnp.NNPSSHRunner;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class NNPFXRunDialog extends NLFXRunDialog<NNPProject, NNPViewerActions> {

    /**
     * Fallback used both for the initial selection and whenever the combo holds no value.
     */
    private static final NNPRunningType DEFAULT_TYPE = NNPRunningType.Training;

    @FXML
    private ComboBox<NNPRunningType> jobCombo;

    public NNPFXRunDialog(NNPProject project, NNPViewerActions viewerActions) {
        super(project, viewerActions);
    }

    @Override
    protected boolean isMPIAvailable() {
        if (Environments.isLinux()) {
            return true;
        }

        return false;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        this.setupJobCombo();
    }

    private void setupJobCombo() {
        if (this.jobCombo == null) {
            return;
        }

        this.jobCombo.getItems().clear();
        for (NNPRunningType runningType : NNPRunningType.values()) {
            // Null entries are skipped so that the combo holds only real types.
            if (runningType != null) {
                this.jobCombo.getItems().add(runningType);
            }
        }

        NNPProject project = this.getProject();
        // A missing project is treated like one with no stored type, so Training is selected.
        NNPRunningType runningType = project == null ? null : project.getLatestRunningType();
        if (runningType != null) {
            this.jobCombo.setValue(runningType);
        } else {
            this.jobCombo.setValue(DEFAULT_TYPE);
        }
    }

    /**
     * Besides returning the type, this records it on the project. For example, choosing a
     * non-default type here makes setupJobCombo preselect it next time, and a null combo value is
     * stored as Training.
     */
    @Override
    protected RunningType getRunningType() {
        NNPRunningType runningType = null;
        if (this.jobCombo != null) {
            runningType = this.jobCombo.getValue();
        }

        if (runningType == null) {
            runningType = DEFAULT_TYPE;
        }

        NNPProject project = this.getProject();
        if (project != null) {
            project.setLatestRunningType(runningType);
        }

        return new RunningType(runningType);
    }

    @Override
    protected String getMPIPath() {
        return NMDPath.getInstance().getMPIPath();
    }

    @Override
    protected NNPSSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
        NNPProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (sshServer == null) {
            return null;
        }

        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new NNPSSHRunner(project, runningType, sshServer, queueName);
    }

    @Override
    protected NNPLambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
        NNPProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new NNPLambdaRunner(project, runningType, queueName);
    }

    @Override
    protected boolean isLocalHostAvailable() {
        if (Environments.isLinux()) {
            return true;
        }

        if (Environments.isWindows()) {
            return true;
        }

        return false;
    }
}
