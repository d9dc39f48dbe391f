/*
 * Sets up the run dialog for a many-QE project, which offers one fixed job type and always reports
 * MPI and local-host running as available. After the base dialog initializes from FXML, the job
 * combo gets its single entry. The running type is built from the project mode, not from the
 * combo. The SSH and Lambda factories pass the project, running type, server and queue name to the
 * matching runner, and return null when any of these is missing.
 */
package jalvazo.app.project.viewer.run.manyqe;

import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.com.path.QEPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.ProjectMode;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.manyqe.MQELambdaRunner;
import jalvazo.run.ssh.manyqe.MQESSHRunner;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class MQEFXRunDialog extends NLFXRunDialog<MQEProject, ViewerActions<MQEProject>> {

    private static final String JOB_TYPE = "Multiple SCF";

    @FXML
    private ComboBox<String> jobCombo;

    public MQEFXRunDialog(MQEProject project) {
        // Unlike the other run dialogs, this passes null for the viewer actions together with a
        // true flag, instead of using the two-argument constructor.
        super(project, null, true);
    }

    @Override
    protected boolean isMPIAvailable() {
        return true;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        this.setupJobCombo();
    }

    private void setupJobCombo() {
        // The combo is null when the loaded FXML declares no jobCombo, so there is nothing to
        // fill.
        if (this.jobCombo == null) {
            return;
        }

        // Clearing first keeps the list at exactly one entry even if initialization runs more than
        // once.
        this.jobCombo.getItems().clear();
        this.jobCombo.getItems().add(JOB_TYPE);
        this.jobCombo.setValue(JOB_TYPE);
    }

    @Override
    protected RunningType getRunningType() {
        // The combo is never read here; every run uses the ManyQE mode.
        return new RunningType(ProjectMode.ManyQE);
    }

    @Override
    protected String getMPIPath() {
        return QEPath.getInstance().getMPIPath();
    }

    @Override
    protected MQESSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
        MQEProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (sshServer == null) {
            return null;
        }

        // An empty queue name is rejected just like a null one, so "" also yields no runner.
        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new MQESSHRunner(project, runningType, sshServer, queueName);
    }

    @Override
    protected MQELambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
        MQEProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new MQELambdaRunner(project, runningType, queueName);
    }

    @Override
    protected boolean isLocalHostAvailable() {
        return true;
    }
}
