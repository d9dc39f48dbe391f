/*
 * Turns an SSH job into an explorer entry whose label combines server, job id, status and path,
 * with a dot that is grey once the job is DONE and green for any other status. The public
 * constructor reads the status once and passes it to the private one, so the label and the dot
 * both use that single reading.
 */
package jalvazo.app.icon;

import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

// an entry of the explorer's calculating mode: a job on an SSH server, with its status.
public class NLFXSSHJobIcon extends NLFXIcon {

	private SSHJob<?> sshJob;

	private SSHJobStatus status;

	public NLFXSSHJobIcon(SSHJob<?> sshJob) {
		// Reading the status here, before super runs, lets the label and the stored field share
		// one status value.
		this(sshJob, sshJob == null ? null : sshJob.getStatus());
	}

	private NLFXSSHJobIcon(SSHJob<?> sshJob, SSHJobStatus status) {
		super(sshJob == null ? "" : (sshJob.getServer() + " #" + sshJob.getId() + " [" + status + "] "
				+ (sshJob.getProperty("path") == null ? sshJob.getDirectoryPathOnServer() : sshJob.getProperty("path"))));
		if (sshJob == null) {
			throw new IllegalArgumentException("sshJob is null.");
		}

		this.sshJob = sshJob;
		this.status = status;
	}

	public SSHJob<?> getSSHJob() {
		return this.sshJob;
	}

	@Override
	public Node getGraphic() {
		Circle circle = new Circle(6.0);
		circle.setFill(this.status == SSHJobStatus.DONE ? Color.LIGHTGRAY : Color.LIMEGREEN);
		circle.setStroke(Color.DIMGRAY);
		return circle;
	}
}
