/*
 * Sets up the run dialog for an NNM project, offering the single Metropolis job and selecting it.
 * Availability depends on the platform: MPI only on Linux, local running on Linux or Windows. The
 * running type comes from the NNMetropolis project mode rather than from the combo, and the MPI
 * path is read from the NMD path settings. The SSH and Lambda factories return null unless the
 * project, the running type, a server where one is needed, and a non-empty queue name are all
 * present.
 */
package jalvazo.app.project.viewer.run.nnm;

import jalvazo.app.project.viewer.nnm.NNMViewerActions;
import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.ProjectMode;
import jalvazo.project.nnm.NNMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.nnm.NNMLambdaRunner;
import jalvazo.run.ssh.nnm.NNMSSHRunner;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class NNMFXRunDialog extends NLFXRunDialog<NNMProject, NNMViewerActions> {

    private static final String JOB_TYPE = "Metropolis";

    @FXML
    private ComboBox<String> jobCombo;

    public NNMFXRunDialog(NNMProject project, NNMViewerActions viewerActions) {
        super(project, viewerActions);
    }

    @Override
    protected boolean isMPIAvailable() {
        // Every non-Linux platform, Windows included, gets false, so MPI is off on Windows even
        // though local running is allowed there.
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
        // A null combo means the FXML supplied no jobCombo; the rest of initialization has already
        // run in the superclass.
        if (this.jobCombo == null) {
            return;
        }

        this.jobCombo.getItems().clear();
        this.jobCombo.getItems().add(JOB_TYPE);
        this.jobCombo.setValue(JOB_TYPE);
    }

    @Override
    protected RunningType getRunningType() {
        return new RunningType(ProjectMode.NNMetropolis);
    }

    @Override
    protected String getMPIPath() {
        return NMDPath.getInstance().getMPIPath();
    }

    @Override
    protected NNMSSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
        NNMProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (sshServer == null) {
            return null;
        }

        // Checked last, so a run with a server but a queue name of "" still yields null.
        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new NNMSSHRunner(project, runningType, sshServer, queueName);
    }

    @Override
    protected NNMLambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
        NNMProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new NNMLambdaRunner(project, runningType, queueName);
    }

    @Override
    protected boolean isLocalHostAvailable() {
        if (Environments.isLinux()) {
            return true;
        }

        // A platform that is neither Linux nor Windows falls through to false.
        if (Environments.isWindows()) {
            return true;
        }

        return false;
    }
}
