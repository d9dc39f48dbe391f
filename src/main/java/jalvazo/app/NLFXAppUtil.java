/*
 * Adds the program's style sheets and title bar icon to lists and stages given by callers. Sheets
 * are looked up beside this class and added as external URL strings, each only once, so calling a
 * method again on the same list adds nothing new. A null list, a null stage or a missing resource
 * is skipped; an error while loading the icon is printed and ignored.
 */
package jalvazo.app;

import jalvazo.app.texteditor.NLFXTextEditorSettingDialog;

import java.net.URL;
import java.util.List;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public final class NLFXAppUtil {

	private static final String DEFAULT_STYLE_SHEET = "NLFXMain.css";

	private static final String DIALOG_STYLE_SHEET = "NLFXDialog.css";

	private static final String ERROR_DIALOG_STYLE_SHEET = "NLFXDialogError.css";

	private static final String TITLE_BAR_ICON = "resource/image/icon_128.png";

	private NLFXAppUtil() {
		// NOP
	}

	public static void initializeDefaultStyleSheets(List<String> styleSheets) {
		addStyleSheet(styleSheets, DEFAULT_STYLE_SHEET);

		// the font of text editors, set by the user
		String textEditorStyleSheet = styleSheets == null ? null : NLFXTextEditorSettingDialog.getStyleSheet();
		// The styleSheets check above skips the settings lookup when there is no list; the sheet
		// from the settings dialog is added as given, not looked up as a resource.
		if (textEditorStyleSheet != null && !styleSheets.contains(textEditorStyleSheet)) {
			styleSheets.add(textEditorStyleSheet);
		}
	}

	public static void initializeDialogStyleSheets(List<String> styleSheets, boolean error) {
		addStyleSheet(styleSheets, DIALOG_STYLE_SHEET);
		if (error) {
			addStyleSheet(styleSheets, ERROR_DIALOG_STYLE_SHEET);
		}
	}

	private static void addStyleSheet(List<String> styleSheets, String name) {
		URL url = styleSheets == null ? null : NLFXAppUtil.class.getResource(name);
		String styleSheet = url == null ? null : url.toExternalForm();
		if (styleSheet != null && !styleSheets.contains(styleSheet)) {
			styleSheets.add(styleSheet);
		}
	}

	public static void initializeTitleBarIcon(Stage stage) {
		URL url = stage == null ? null : NLFXAppUtil.class.getResource(TITLE_BAR_ICON);
		if (url == null) {
			return;
		}

		try {
			stage.getIcons().add(new Image(url.toExternalForm()));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
