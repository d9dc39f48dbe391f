/*
 * Non-modal, resizable dialog with the debug pane's content and a single Close button; the result
 * converter returns null for any button, so the dialog yields no result.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMain;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;

// a window that holds the debug pane.
public class NLFXDebugDialog extends Dialog<ButtonType> {

	public NLFXDebugDialog(NLFXDebugPane pane) {
		super();

		if (pane == null) {
			throw new IllegalArgumentException("pane is null.");
		}

		DialogPane dialogPane = this.getDialogPane();
		NLFXMain.initializeStyleSheets(dialogPane);
		NLFXMain.initializeDialogOwner(this);
		this.initModality(Modality.NONE);

		this.setResizable(true);
		this.setTitle("Debug");

		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().add(ButtonType.CLOSE);
		dialogPane.setContent(pane.getContent());

		this.setResultConverter(buttonType -> null);
	}
}
