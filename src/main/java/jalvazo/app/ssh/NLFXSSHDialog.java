/*
 * Lays out its content from NLFXSSHDialog.fxml, with this object as the controller. initialize
 * fills the server combo from SSHServerFactory, builds the tabs (a server tab unless in dummy
 * mode, and always a queue tab) and calls setupTab on each. From then on, every change of the
 * combo value runs updateTabs, which enables the tab pane and refreshes each tab only while a
 * listed server is chosen. Adding or removing a server goes through SSHServerEditor and then
 * changes the combo, which refreshes the tabs.
 */
package jalvazo.app.ssh;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.SSHServerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;

// SSH servers (or, in dummy mode, the jobs of this machine): add, edit, remove and test servers and their queues.
public class NLFXSSHDialog extends Dialog<ButtonType> implements Initializable {

	@FXML
	ComboBox<String> configCombo;

	@FXML
	private Button addButton;

	@FXML
	private Button removeButton;

	@FXML
	private Pane configPane;

	@FXML
	private TabPane tabPane;

	/**
	 * Set once in the constructor. When true, there is no server combo and the tabs work without a
	 * chosen server.
	 */
	private boolean dummyMode;

	private List<SSHTab> tabs;

	public NLFXSSHDialog(NLFXMainController controller) {
		this(controller, false);
	}

	public NLFXSSHDialog(NLFXMainController controller, boolean dummyMode) {
		super();
		if (controller == null) {
			throw new IllegalArgumentException("controller is null.");
		}

		this.dummyMode = dummyMode;
		this.tabs = new ArrayList<>();

		DialogPane dialogPane = this.getDialogPane();
		NLFXMain.initializeStyleSheets(dialogPane);
		NLFXMain.initializeDialogOwner(this);

		this.setResizable(false);
		this.setTitle(dummyMode ? "Jobs on this machine" : "SSH servers");
		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().add(ButtonType.CLOSE);

		Node node = null;
		try {
			node = this.createContent();
		} catch (Exception e) {
			node = new Label("ERROR: cannot show NLFXSSHDialog.");
			e.printStackTrace();
		}
		dialogPane.setContent(node);

		// Every button, Close included, yields a null result.
		this.setResultConverter(buttonType -> null);
	}

	private Node createContent() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXSSHDialog.fxml"));
		fxmlLoader.setController(this);
		return fxmlLoader.load();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		if (this.dummyMode) {
			// Hiding and unmanaging the pane takes it out of the layout, and the combo is dropped.
			// updateTabs tests dummyMode first, so it never reads the null combo.
			this.configPane.setVisible(false);
			this.configPane.setManaged(false);
			this.configCombo = null;
		} else {
			this.setupConfigCombo();
			// Add reads the editor text, so a host that has been typed but is not in the list can
			// be added.
			this.addButton.setOnAction(event -> this.addServer(this.configCombo.getEditor().getText()));
			this.removeButton.setOnAction(event -> this.removeServer(this.configCombo.getValue()));
		}

		if (!this.dummyMode) {
			this.tabs.add(new SSHServerTab(this));
		}
		this.tabs.add(new SSHQueueTab(this, this.dummyMode));
		for (SSHTab tab : this.tabs) {
			tab.setupTab();
		}
		// An explicit first refresh is needed because the listener fires only on later changes.
		this.updateTabs();
	}

	void addTab(String title, Node node) {
		Tab tab = new Tab(title, node);
		tab.setClosable(false);
		this.tabPane.getTabs().add(tab);
	}

	private void setupConfigCombo() {
		for (SSHServer server : SSHServerFactory.getInstance().getServers()) {
			this.configCombo.getItems().add(server.getName());
		}
		if (!this.configCombo.getItems().isEmpty()) {
			// The first server is preselected; with no servers, the tab pane starts disabled.
			this.configCombo.setValue(this.configCombo.getItems().get(0));
		}
		this.configCombo.valueProperty().addListener(o -> this.updateTabs());
	}

	private void updateTabs() {
		// Text typed in the editor that is not in the list does not count as a chosen server.
		boolean hasServer = this.dummyMode || (this.configCombo.getValue() != null
				&& this.configCombo.getItems().contains(this.configCombo.getValue()));
		this.tabPane.setDisable(!hasServer);
		if (hasServer) {
			for (SSHTab tab : this.tabs) {
				tab.updateTab();
			}
		}
	}

	// adds a server named by its host; an empty host is refused.
	boolean addServer(String host) {
		host = host == null ? null : host.trim();
		// An empty or already listed host gets the error style and is not added.
		if (host == null || host.isEmpty() || this.configCombo.getItems().contains(host)) {
			this.configCombo.setStyle(SSHTab.ERROR_STYLE);
			return false;
		}

		this.configCombo.setStyle(null);
		// This copy is needed because host was reassigned, and the lambda needs an effectively
		// final variable.
		String hostName = host;
		new SSHServerEditor(host).edit(data -> data.setHost(hostName));
		this.configCombo.getItems().add(host);
		// Selecting the new host fires the listener, so the tabs refresh for it.
		this.configCombo.setValue(host);
		return true;
	}

	void removeServer(String name) {
		if (name == null || !this.configCombo.getItems().contains(name)) {
			return;
		}

		new SSHServerEditor(name).remove();
		this.configCombo.getItems().remove(name);
		// Falls back to the first remaining server, or to null, which disables the tab pane.
		this.configCombo.setValue(this.configCombo.getItems().isEmpty() ? null : this.configCombo.getItems().get(0));
	}
}
