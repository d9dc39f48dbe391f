/*
 * Configures the run dialog for an SLHMC project, which has one fixed job type shown in the combo.
 * MPI is always reported available, while local running is allowed only on Linux or Windows. The
 * running type comes from the SLHMC project mode rather than from the combo, and the MPI path
 * comes from the NMD path settings. The SSH and Lambda factories return null unless the project,
 * the running type, any required server and a non-empty queue name are present.
 */
package jalvazo.app.project.viewer.run.slhmc;

import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.app.project.viewer.slhmc.HMCViewerActions;
import jalvazo.com.env.Environments;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.ProjectMode;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.slhmc.HMCLambdaRunner;
import jalvazo.run.ssh.slhmc.HMCSSHRunner;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class HMCFXRunDialog extends NLFXRunDialog<HMCProject, HMCViewerActions> {

    private static final String JOB_TYPE = "SLHMC";

    @FXML
    private ComboBox<String> jobCombo;

    public HMCFXRunDialog(HMCProject project, HMCViewerActions viewerActions) {
        super(project, viewerActions);
    }

    @Override
    protected boolean isMPIAvailable() {
        // Unlike the NNM and NNP dialogs, MPI is not limited to Linux here.
        return true;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        this.setupJobCombo();
    }

    private void setupJobCombo() {
        // Returns early when the FXML provides no jobCombo.
        if (this.jobCombo == null) {
            return;
        }

        this.jobCombo.getItems().clear();
        this.jobCombo.getItems().add(JOB_TYPE);
        this.jobCombo.setValue(JOB_TYPE);
    }

    @Override
    protected RunningType getRunningType() {
        // The combo value is never read; every run uses the SLHMC mode.
        return new RunningType(ProjectMode.SLHMC);
    }

    @Override
    protected String getMPIPath() {
        return NMDPath.getInstance().getMPIPath();
    }

    @Override
    protected HMCSSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
        HMCProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (sshServer == null) {
            return null;
        }

        // Both a null and an empty queue name produce null, so no SSH runner is built.
        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new HMCSSHRunner(project, runningType, sshServer, queueName);
    }

    @Override
    protected HMCLambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
        HMCProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new HMCLambdaRunner(project, runningType, queueName);
    }

    @Override
    protected boolean isLocalHostAvailable() {
        if (Environments.isLinux()) {
            return true;
        }

        if (Environments.isWindows()) {
            return true;
        }

        // Any platform other than Linux or Windows disables local running.
        return false;
    }
}
