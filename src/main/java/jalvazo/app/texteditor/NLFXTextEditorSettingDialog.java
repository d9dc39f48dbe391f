/*
 * Keeps a text-editor font family and size in the program properties and turns them into a CSS
 * rule for text areas. getStyleSheet builds that rule as a base64 data URL. The dialog shows the
 * stored values, checks the family against installed fonts and the size against MIN_SIZE to
 * MAX_SIZE, then saves or removes each property.
 */
package jalvazo.app.texteditor;

import jalvazo.app.NLFXAppUtil;
import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.env.Environments;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;

/**
 * The font of the text editors (text areas) of the program; their style sheet joins the default style sheets.
 */
public class NLFXTextEditorSettingDialog extends NLFXSettingDialog {

	private static final String PROP_FAMILY = "text_editor_font_family";

	private static final String PROP_SIZE = "text_editor_font_size";

	/**
	 * Prefix of every sheet that getStyleSheet returns; setProperties uses it to find those sheets
	 * and drop them.
	 */
	private static final String STYLE_SHEET_HEAD = "data:text/css;base64,";

	private static final int MIN_SIZE = 6;

	private static final int MAX_SIZE = 72;

	// the style sheet of the text areas, or null for the default font
	public static String getStyleSheet() {
		String family = Environments.getProp().getProperty(PROP_FAMILY);
		// A missing size reads as 0, which, like any value below 1, means no size rule.
		int size = Environments.getProp().getIntProperty(PROP_SIZE, 0);
		if (family == null && size < 1) {
			return null;
		}

		// For example, family Monospaced and size 14 give .text-area { -fx-font-family:
		// "Monospaced"; -fx-font-size: 14px; }. With no family, only the size part appears.
		String style = ".text-area {" + (family == null ? "" : " -fx-font-family: \"" + family + "\";")
				+ (size < 1 ? "" : " -fx-font-size: " + size + "px;") + " }";
		return STYLE_SHEET_HEAD + Base64.getEncoder().encodeToString(style.getBytes(StandardCharsets.UTF_8));
	}

	@FXML
	private TextField familyField;

	@FXML
	private TextField sizeField;

	private NLFXMainController mainController;

	public NLFXTextEditorSettingDialog(NLFXMainController mainController) {
		super("Text editor");

		this.mainController = mainController;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setText(this.familyField, Environments.getProp().getProperty(PROP_FAMILY));
		setText(this.sizeField, Environments.getProp().getProperty(PROP_SIZE));
	}

	@Override
	protected String checkProperties() {
		String family = getText(this.familyField);
		// The name must match an installed family exactly, including case.
		if (family != null && Font.getFamilies().stream().noneMatch(family::equals)) {
			return "Font family: " + family + " is not a font of this machine.";
		}

		// An empty size is allowed; otherwise it must be 6 to 72.
		return checkInteger("Font size", this.sizeField, MIN_SIZE, MAX_SIZE);
	}

	// saves the font, and gives it to the main window at once (dialogs get it when they are made)
	@Override
	protected void setProperties() {
		String family = getText(this.familyField);
		String size = getText(this.sizeField);
		// An emptied field removes its property, so getStyleSheet leaves out that part of the
		// rule.
		if (family == null) {
			Environments.getProp().removeProperty(PROP_FAMILY);
		} else {
			Environments.getProp().setProperty(PROP_FAMILY, family);
		}
		if (size == null) {
			Environments.getProp().removeProperty(PROP_SIZE);
		} else {
			Environments.getProp().setProperty(PROP_SIZE, Integer.parseInt(size));
		}

		Scene scene = this.mainController == null || this.mainController.getStage() == null ? null
				: this.mainController.getStage().getScene();
		List<String> styleSheets = scene == null ? null : scene.getStylesheets();
		if (styleSheets != null) {
			// Drops the earlier font sheets before the default sheets are set up again from the
			// new properties.
			styleSheets.removeIf(styleSheet -> styleSheet.startsWith(STYLE_SHEET_HEAD));
			NLFXAppUtil.initializeDefaultStyleSheets(styleSheets);
		}
	}
}
