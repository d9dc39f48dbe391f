/*
 * Registers with the explorer a lister that gathers the jobs of every server the factory holds,
 * plus the localhost server, and wraps each job in a tree item with a job icon. The servers and
 * jobs are read each time the lister runs, not when it is registered.
 */
package jalvazo.app;

import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.icon.NLFXSSHJobIcon;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.job.SSHJob;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

// loads the SSH servers and their jobs, and lists the jobs in the explorer's calculating mode.
public final class InitUtilSSHServers {

	private InitUtilSSHServers() {
	}

	public static void initializeSSHServers() {
		SSHServerFactory factory = SSHServerFactory.getInstance();
		NLFXExplorerBody.addJobsLister(() -> listJobs(factory));
	}

	private static List<TreeItem<NLFXIcon>> listJobs(SSHServerFactory factory) {
		// Copied, so localhost is added to this list only and the factory's own list is left as it
		// is.
		List<SSHServer> servers = new ArrayList<>(factory.getServers());
		SSHServer localhost = factory.getServer(SSHServerFactory.LOCALHOST);
		if (localhost != null) {
			servers.add(localhost);
		}

		List<TreeItem<NLFXIcon>> items = new ArrayList<>();
		for (SSHServer server : servers) {
			for (SSHJob<?> job : server.getJobs()) {
				items.add(new TreeItem<NLFXIcon>(new NLFXSSHJobIcon(job)));
			}
		}
		return items;
	}
}
