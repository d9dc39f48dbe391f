package jalvazo.app.project.viewer.inputfile;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

// the input file of a calculation as text; the FXML is looked for beside the subclass, then beside this class
public class NLFXInputFile<C extends NLFXInputFileController<?>> {

	private C controller;

	private Node node;

	protected NLFXInputFile(String fxmlName, C controller) throws IOException {
		if (controller == null) {
			throw new IllegalArgumentException("controller is null.");
		}

		URL url = this.getClass().getResource(fxmlName);
		if (url == null) {
			url = NLFXInputFile.class.getResource(fxmlName);
		}
		if (url == null) {
			throw new IOException("no FXML: " + fxmlName);
		}

		FXMLLoader loader = new FXMLLoader(url);
		loader.setController(controller);
		this.controller = controller;
		this.node = loader.load();
	}

	public C getController() {
		return this.controller;
	}

	public Node getNode() {
		return this.node;
	}
}
