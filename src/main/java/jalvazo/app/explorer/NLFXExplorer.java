package jalvazo.app.explorer;

import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.body.NLFXExplorerBody;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

// the left side of the main window: a mode chooser and a search field over the explorer's tree.
public class NLFXExplorer {

	private NLFXExplorerBody body;

	private ChoiceBox<NLFXExplorerBody.Mode> modeChoice;

	private BorderPane pane;

	public NLFXExplorer(NLFXMainController controller) {
		if (controller == null) {
			throw new IllegalArgumentException("controller is null.");
		}

		this.body = new NLFXExplorerBody(controller);

		this.modeChoice = new ChoiceBox<NLFXExplorerBody.Mode>();
		this.modeChoice.getItems().setAll(NLFXExplorerBody.Mode.values());
		this.modeChoice.setValue(this.body.getMode());
		this.modeChoice.valueProperty().addListener((o, oldMode, newMode) -> {
			if (newMode != this.body.getMode()) {
				this.body.setMode(newMode);
			}
		});

		TextField searchField = new TextField();
		searchField.setPromptText("Search");
		searchField.setOnAction(event -> {
			this.body.search(searchField.getText());
			this.modeChoice.setValue(this.body.getMode());
		});
		HBox.setHgrow(searchField, Priority.ALWAYS);

		Button reloadButton = new Button("\u21bb");
		reloadButton.setOnAction(event -> this.body.reload());

		HBox header = new HBox(4.0, this.modeChoice, searchField, reloadButton);

		this.pane = new BorderPane();
		this.pane.setTop(header);
		this.pane.setCenter(this.body.getNode());
	}

	public Node getNode() {
		return this.pane;
	}

	public boolean isLocalCalculatingMode() {
		return this.body.isCalculatingMode();
	}

	// the calculating mode lists the jobs of this machine, of the SSH servers and of Lambda.
	public void setLocalCalculatingMode() {
		this.modeChoice.setValue(NLFXExplorerBody.Mode.CALCULATING);
	}

	public void setCalculatingMode(String hostName) {
		this.setLocalCalculatingMode();
	}

	// shows the current state of the files (e.g. after a project changed).
	public void refresh() {
		this.body.reload();
	}

	// records a file or project just opened in the recently used list.
	public void addRecentlyUsed(File file) {
		NLFXExplorerBody.addRecentlyUsed(file);
		if (this.body.isRecentlyUsedMode()) {
			this.body.reload();
		}
	}
}
