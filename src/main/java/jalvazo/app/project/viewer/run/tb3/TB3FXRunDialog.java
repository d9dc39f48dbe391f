/*
 * Run dialog for TB3 projects that adds a job-type combo box to the shared run dialog and builds
 * SSH or Lambda runners for the chosen job type. initialize runs the parent setup first, then
 * fills the combo. getRunningType later reads the combo and falls back to SCF when the combo is
 * missing or has no value. MPI is reported as unavailable and the local host as available.
 */
package jalvazo.app.project.viewer.run.tb3;

import jalvazo.app.project.viewer.run.NLFXRunDialog;
import jalvazo.app.project.viewer.tb3.TB3ViewerActions;
import jalvazo.com.path.QEPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.tb3.TB3LambdaRunner;
import jalvazo.run.ssh.tb3.TB3SSHRunner;
import jalvazo.run.tb3.type.TB3RunningType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public final class TB3FXRunDialog extends NLFXRunDialog<TB3Project, TB3ViewerActions> {

	/**
	 * Injected by FXML and may be null if the layout has no such control, so every use checks for
	 * null first.
	 */
	@FXML
	private ComboBox<TB3RunningType> jobCombo;

	public TB3FXRunDialog(TB3Project project, TB3ViewerActions viewerActions) {
		super(project, viewerActions);
	}

	@Override
	protected boolean isMPIAvailable() {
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

		// Clearing before adding keeps repeated initialization from listing a type twice.
		this.jobCombo.getItems().clear();
		for (TB3RunningType runningType : TB3RunningType.values()) {
			if (runningType != null) {
				this.jobCombo.getItems().add(runningType);
			}
		}

		// The project's current type is preselected only if it is among the listed values;
		// otherwise SCF is chosen.
		TB3RunningType runningType = TB3RunningType.getRunningType(this.getProject());
		if (runningType != null && this.jobCombo.getItems().contains(runningType)) {
			this.jobCombo.setValue(runningType);
		} else {
			this.jobCombo.setValue(TB3RunningType.SCF);
		}
	}

	@Override
	protected RunningType getRunningType() {
		TB3RunningType runningType = null;

		if (this.jobCombo != null) {
			runningType = this.jobCombo.getValue();
		}

		if (runningType == null) {
			runningType = TB3RunningType.SCF;
		}

		return new RunningType(runningType);
	}

	@Override
	protected String getMPIPath() {
		return QEPath.getInstance().getMPIPath();
	}

	@Override
	protected TB3SSHRunner getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName) {
		// Returns null, not a runner, when the project, type or server is missing or the queue
		// name is null or empty, so callers must handle null.
		TB3Project project = this.getProject();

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

		return new TB3SSHRunner(project, runningType, sshServer, queueName);
	}

	@Override
	protected TB3LambdaRunner getLambdaRunner(RunningType runningType, String queueName) {
		// Same null rule as the SSH runner, minus the server check.
		TB3Project project = this.getProject();

		if (project == null) {
			return null;
		}

		if (runningType == null) {
			return null;
		}

		if (queueName == null || queueName.isEmpty()) {
			return null;
		}

		return new TB3LambdaRunner(project, runningType, queueName);
	}

	@Override
	protected boolean isLocalHostAvailable() {
		return true;
	}
}
