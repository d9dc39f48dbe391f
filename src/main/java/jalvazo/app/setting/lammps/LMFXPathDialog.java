/*
 * LAMMPS folder settings plus a free-editor check box, all kept in the LMPath singleton. Each
 * override calls the base method first and then handles the check box.
 */
package jalvazo.app.setting.lammps;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXPathDialog;
import jalvazo.com.path.LMPath;
import jalvazo.com.path.ProgramPath;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

public class LMFXPathDialog extends NLFXPathDialog {

	@FXML
	private CheckBox freeEditorCheck;

	public LMFXPathDialog(NLFXMainController mainController) {
		super("LAMMPS");
	}

	@Override
	protected ProgramPath getProgramPath() {
		return LMPath.getInstance();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		// Skipped when the FXML has no such check box.
		if (this.freeEditorCheck != null) {
			this.freeEditorCheck.setSelected(LMPath.getInstance().usingFreeEditor());
		}
	}

	@Override
	protected void setProperties() {
		super.setProperties();
		// Saved as false when the box is unchecked or absent.
		LMPath.getInstance().setUsingFreeEditor(this.freeEditorCheck != null && this.freeEditorCheck.isSelected());
	}
}
