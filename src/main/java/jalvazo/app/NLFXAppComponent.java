/*
 * Base of window parts: the constructor loads the FXML with the given controller set on the
 * loader, and keeps both the controller and the loaded root node. A name is resolved against the
 * subclass's package; a URL is used as given.
 */
package jalvazo.app;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

// a part of the window: a node loaded from FXML with its controller
public abstract class NLFXAppComponent<C extends NLFXAppController> {

	protected C controller;

	protected Node node;

	protected NLFXAppComponent(String fxmlName, C controller) throws IOException {
		// the FXML lies beside the subclass
		this.load(fxmlName == null ? null : this.getClass().getResource(fxmlName), controller);
	}

	protected NLFXAppComponent(URL fxmlURL, C controller) throws IOException {
		this.load(fxmlURL, controller);
	}

	private void load(URL fxmlURL, C controller) throws IOException {
		if (fxmlURL == null) {
			throw new IllegalArgumentException("fxmlURL is null.");
		}

		if (controller == null) {
			throw new IllegalArgumentException("controller is null.");
		}

		this.controller = controller;

		FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
		// The controller is set before load(), since FXMLLoader fills its @FXML fields and calls
		// its initialize during loading.
		fxmlLoader.setController(this.controller);
		this.node = fxmlLoader.load();
	}

	public C getController() {
		return this.controller;
	}

	public Node getNode() {
		return this.node;
	}
}
