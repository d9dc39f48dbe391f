/*
 * Shows one local file's text in a modeless, resizable dialog with a single Close button. The
 * constructor loads the FXML with this object as controller, so the loader injects textArea and
 * calls initialize, which reads the file. setFormattingJson re-reads the file with Gson
 * pretty-printing switched on or off. Read and parse failures never throw: they end up as an error
 * text or as the unformatted text.
 */
package jalvazo.app.fileview;

import jalvazo.app.NLFXMain;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;

// shows the text of a file (JSON pretty-printed when asked).
public class NLFXFileViewDialog extends Dialog<ButtonType> implements Initializable {

	@FXML
	private TextArea textArea;

	private File file;

	private boolean formattingJson;

	public NLFXFileViewDialog(String filePath) {
		// A null path becomes a null File, so the other constructor rejects it with the same
		// exception.
		this(filePath == null ? null : new File(filePath));
	}

	public NLFXFileViewDialog(File file) {
		super();

		if (file == null) {
			throw new IllegalArgumentException("file is null.");
		}

		this.file = file;
		this.formattingJson = false;

		DialogPane dialogPane = this.getDialogPane();
		NLFXMain.initializeStyleSheets(dialogPane);
		NLFXMain.initializeDialogOwner(this);
		this.initModality(Modality.NONE);

		this.setResizable(true);
		this.setTitle(file.getName());

		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().add(ButtonType.CLOSE);

		Node node = null;
		try {
			node = this.createContent();

		} catch (Exception e) {
			node = new Label("ERROR: cannot show NLFXFileViewDialog.");
			e.printStackTrace();
		}

		dialogPane.setContent(node);

		// Every button, Close included, yields a null result.
		this.setResultConverter(buttonType -> null);
	}

	private Node createContent() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXFileViewDialog.fxml"));
		fxmlLoader.setController(this);
		return fxmlLoader.load();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.updateText();
	}

	public void setFormattingJson(boolean formattingJson) {
		this.formattingJson = formattingJson;
		this.updateText();
	}

	private void updateText() {
		// Null when the FXML failed to load, so there is nothing to fill.
		if (this.textArea == null) {
			return;
		}

		String text = null;
		try {
			// The whole file is read again on every call, so toggling formatting also picks up
			// changes on disk.
			text = new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			text = "ERROR: cannot read " + this.file.getPath();
		}

		String trimmed = text.trim();
		// Only text that starts with a brace or bracket after trimming is parsed: " {\"a\":1} "
		// becomes a multi-line object indented by two spaces, while a parse failure keeps the
		// original untrimmed text.
		if (this.formattingJson && (trimmed.startsWith("{") || trimmed.startsWith("["))) {
			try {
				text = new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(trimmed));
			} catch (Exception e) {
				// not JSON: the text stays as it is.
			}
		}

		this.textArea.setText(text);
	}
}
