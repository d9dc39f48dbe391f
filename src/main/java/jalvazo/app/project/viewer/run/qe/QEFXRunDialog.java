/*
 * Provides the run dialog for a QE project, letting the user choose among QERunningType values,
 * with GIPAW left out outside pro mode. After FXML initialization the combo is filled and
 * preselects the project's own running type if that type is on offer, or SCF otherwise. The
 * selected type, or SCF when none is selected, becomes the RunningType used by the base dialog.
 * The SSH and Lambda factories wrap it, with the project and queue, in QE runners. MPI and local
 * running are always reported available.
 */
package jalvazo.app.project.viewer.run.qe;

import jalvazo.app.project.viewer.qe.QEViewerActions;
import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.com.license.License;
import jalvazo.com.path.QEPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.qe.QEProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.qe.QELambdaRunner;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.ssh.qe.QESSHRunner;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class QEFXRunDialog extends NLFXRunDialog<QEProject, QEViewerActions> {

    @FXML
    private ComboBox<QERunningType> jobCombo;

    public QEFXRunDialog(QEProject project, QEViewerActions viewerActions) {
        super(project, viewerActions);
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
        if (this.jobCombo == null) {
            return;
        }

        this.jobCombo.getItems().clear();
        // Values are added in enum declaration order, so the combo lists them in that order, minus
        // GIPAW when it is filtered out.
        for (QERunningType runningType : QERunningType.values()) {
            if (runningType != null) {
                // GIPAW is offered only in pro mode
                if (License.getInstance().isProMode() || (runningType != QERunningType.GIPAW)) {
                    this.jobCombo.getItems().add(runningType);
                }
            }
        }

        QERunningType runningType = QERunningType.getRunningType(this.getProject());
        // The contains check matters when the project's type was filtered out: a GIPAW project
        // opened without pro mode falls back to SCF instead of selecting a value that is missing
        // from the list.
        if ((runningType != null) && this.jobCombo.getItems().contains(runningType)) {
            this.jobCombo.setValue(runningType);
        } else {
            this.jobCombo.setValue(QERunningType.SCF);
        }
    }

    @Override
    protected RunningType getRunningType() {
        QERunningType runningType = null;
        // Reads only the combo and writes nothing back to the project; an empty selection maps to
        // SCF.
        if (this.jobCombo != null) {
            runningType = this.jobCombo.getValue();
        }

        if (runningType == null) {
            runningType = QERunningType.SCF;
        }

        return new RunningType(runningType);
    }

    @Override
    protected String getMPIPath() {
        return QEPath.getInstance().getMPIPath();
    }

    @Override
    protected QESSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
        QEProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if (sshServer == null) {
            return null;
        }

        // A blank queue name yields null rather than a runner.
        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new QESSHRunner(project, runningType, sshServer, queueName);
    }

    @Override
    protected QELambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
        QEProject project = this.getProject();
        if (project == null) {
            return null;
        }

        if (runningType == null) {
            return null;
        }

        if ((queueName == null) || queueName.isEmpty()) {
            return null;
        }

        return new QELambdaRunner(project, runningType, queueName);
    }

    @Override
    protected boolean isLocalHostAvailable() {
        return true;
    }
}
