/*
 * LAMMPS run dialog that fills in the hooks of the shared run dialog. It enables MPI and the local
 * host, limits the job combo to a single MD entry, and supplies a LAMMPS running type and the MPI
 * path from LMPath. It also builds the SSH and Lambda runners for the dialog's project. Both
 * runner factories return null when the project or running type is missing, when the server is
 * missing (SSH only), or when the queue name is null or empty.
 */
package jalvazo.app.project.viewer.run.lammps;

import jalvazo.app.project.viewer.lammps.LMViewerActions;
import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.com.path.LMPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.ProjectMode;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.lammps.LMLambdaRunner;
import jalvazo.run.ssh.lammps.LMSSHRunner;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class LMFXRunDialog extends NLFXRunDialog<LMProject, LMViewerActions> {

    /**
     * The only job type offered in the combo.
     */
    private static final String JOB_TYPE = "MD";

    @FXML
    private ComboBox<String> jobCombo;

    public LMFXRunDialog(LMProject project, LMViewerActions viewerActions) {
        super(project, viewerActions);
    }

    @Override
    protected boolean isMPIAvailable() {
        return true;
    }

    @Override
    protected boolean isLocalHostAvailable() {
        return true;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The base dialog is set up first, then the job combo. The combo is injected from FXML and
        // may be null if the layout has no such control, in which case setup is skipped.
        super.initialize(location, resources);

        this.setupJobCombo();
    }

    private void setupJobCombo() {
        if (this.jobCombo == null) {
            return;
        }

        // The list is cleared before adding, so calling this again still leaves MD as the single,
        // selected entry.
        this.jobCombo.getItems().clear();
        this.jobCombo.getItems().add(JOB_TYPE);
        this.jobCombo.setValue(JOB_TYPE);
    }

    @Override
    protected RunningType getRunningType() {
        // Returns a new LAMMPS running type on every call, so callers never share one instance.
        return new RunningType(ProjectMode.LAMMPS);
    }

    @Override
    protected String getMPIPath() {
        return LMPath.getInstance().getMPIPath();
    }

    @Override
    protected LMSSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
        LMProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (sshServer == null) {
            return null;
        }

        if (queueName == null || queueName.isEmpty()) {
            return null;
        }

        return new LMSSHRunner(project, runningType, sshServer, queueName);
    }

    @Override
    protected LMLambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
        LMProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (queueName == null || queueName.isEmpty()) {
            return null;
        }

        return new LMLambdaRunner(project, runningType, queueName);
    }
}
