package jalvazo.app.setting;

import jalvazo.app.NLFXMain;

import java.io.File;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;

/**
 * A dialog of settings: shows the current values (initialize, when its FXML is loaded), checks the edited ones when OK is pressed (an
 * invalid field keeps the dialog open with the message as header), and saves them (setProperties).
 * Its FXML is named as the class and lies beside it.
 */
public abstract class NLFXSettingDialog extends Dialog<ButtonType> implements Initializable {

	protected NLFXSettingDialog(String title) {
		super();

		DialogPane dialogPane = this.getDialogPane();
		NLFXMain.initializeStyleSheets(dialogPane);
		NLFXMain.initializeDialogOwner(this);

		this.setResizable(false);
		this.setTitle(title);

		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		String name = this.getClass().getSimpleName();
		Node node = null;
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(name + ".fxml"));
			fxmlLoader.setController(this);
			node = fxmlLoader.load();

		} catch (Exception e) {
			node = new Label("ERROR: cannot show " + name + ".");
			dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);
			e.printStackTrace();
		}

		dialogPane.setContent(node);

		Node okButton = dialogPane.lookupButton(ButtonType.OK);
		if (okButton != null) {
			okButton.addEventFilter(ActionEvent.ACTION, event -> {
				String message = this.checkProperties();
				if (message != null) {
					dialogPane.setHeaderText(message);
					dialogPane.getScene().getWindow().sizeToScene();
					event.consume();
				}
			});
		}

		this.setResultConverter(buttonType -> buttonType);
	}

	// the message about an invalid field, or null if all of them are valid
	protected abstract String checkProperties();

	protected abstract void setProperties();

	public void showAndSetProperties() {
		Optional<ButtonType> optButtonType = this.showAndWait();
		if (optButtonType != null && optButtonType.isPresent() && optButtonType.get() == ButtonType.OK) {
			this.setProperties();
		}
	}

	protected static void setText(TextInputControl control, Object value) {
		if (control != null) {
			control.setText(value == null ? "" : value.toString());
		}
	}

	// the trimmed text, or null if empty
	protected static String getText(TextInputControl control) {
		String text = control == null ? null : control.getText();
		text = text == null ? null : text.trim();
		return text == null || text.isEmpty() ? null : text;
	}

	// an executable file, given by its path or by a name found in PATH
	protected static String checkProgram(String label, TextInputControl control) {
		String path = getText(control);
		if (path == null) {
			return null;
		}

		String[] dirPaths = path.contains(File.separator) ? new String[] { null }
				: System.getenv().getOrDefault("PATH", "").split(File.pathSeparator);
		for (String dirPath : dirPaths) {
			File file = new File(dirPath, path);
			if (file.isFile() && file.canExecute()) {
				return null;
			}
		}

		return label + ": " + path + " is not an executable program.";
	}

	protected static String checkFile(String label, TextInputControl control) {
		String path = getText(control);
		return path == null || new File(path).exists() ? null : label + ": " + path + " does not exist.";
	}

	// an integer in [min, max]; empty is valid
	protected static String checkInteger(String label, TextInputControl control, int min, int max) {
		String text = getText(control);
		if (text == null || (text.matches("[+-]?[0-9]{1,9}") && min <= Integer.parseInt(text)
				&& Integer.parseInt(text) <= max)) {
			return null;
		}

		return label + ": " + text + " is not an integer from " + min + " to " + max + ".";
	}
}
