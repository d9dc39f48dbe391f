/*
 * Settings dialog for the Exabyte cluster name: initialize fills the field from Exabyte,
 * checkProperties accepts only letters, digits, dot, underscore and hyphen, and setProperties
 * stores the name back. showAndRestart compares the cluster before and after the dialog and, when
 * it differs, starts a new process with this process's command and arguments, then quits this one.
 */
package jalvazo.app.exabyte;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.exabyte.Exabyte;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * The cluster of the Exabyte platform; a changed cluster is used after the program restarts.
 */
public class NLFXExabyteClusterDialog extends NLFXSettingDialog {

	@FXML
	private TextField clusterField;

	private NLFXMainController mainController;

	public NLFXExabyteClusterDialog(NLFXMainController mainController) {
		super("Cluster");

		if (mainController == null) {
			throw new IllegalArgumentException("mainController is null.");
		}

		this.mainController = mainController;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setText(this.clusterField, Exabyte.getInstance().getCluster());
	}

	@Override
	protected String checkProperties() {
		String cluster = getText(this.clusterField);
		// A null text passes; otherwise e.g. "my.cluster-1" passes and "my cluster" fails because
		// of its space.
		return cluster == null || cluster.matches("[A-Za-z0-9._-]+") ? null
				: "Cluster: " + cluster + " is not a name of cluster.";
	}

	@Override
	protected void setProperties() {
		Exabyte.getInstance().setCluster(getText(this.clusterField));
	}

	// shows the dialog; if the cluster is changed, starts this program again and quits
	public void showAndRestart() {
		String cluster = Exabyte.getInstance().getCluster();
		this.showAndSetProperties();
		if (Objects.equals(cluster, Exabyte.getInstance().getCluster())) {
			return;
		}

		// If the command or arguments of this process are not available, the new process falls
		// back to "java" with no arguments.
		ProcessHandle.Info info = ProcessHandle.current().info();
		List<String> command = new ArrayList<String>();
		command.add(info.command().orElse("java"));
		command.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
		try {
			new ProcessBuilder(command).inheritIO().start();
		} catch (Exception e) {
			e.printStackTrace();
			// If the launch fails, this process keeps running instead of quitting with nothing
			// started.
			return;
		}

		this.mainController.quitSystem();
	}
}
