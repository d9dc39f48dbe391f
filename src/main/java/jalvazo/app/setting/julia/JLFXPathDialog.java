/*
 * Julia folder settings plus a check box for the TB3 gzip XML flag, all kept in the JuliaPath
 * singleton. Each override calls the base method first and then handles the box.
 */
package jalvazo.app.setting.julia;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXPathDialog;
import jalvazo.com.path.JuliaPath;
import jalvazo.com.path.ProgramPath;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

public class JLFXPathDialog extends NLFXPathDialog {

	@FXML
	private CheckBox gzipCheck;

	public JLFXPathDialog(NLFXMainController mainController) {
		super("Julia");
	}

	@Override
	protected ProgramPath getProgramPath() {
		return JuliaPath.getInstance();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		// Runs after the folder fields are filled; a check box missing from the FXML is skipped.
		if (this.gzipCheck != null) {
			this.gzipCheck.setSelected(JuliaPath.getInstance().usingTB3GzipXML());
		}
	}

	@Override
	protected void setProperties() {
		super.setProperties();
		// An unchecked or absent check box saves false.
		JuliaPath.getInstance().setUsingTB3GzipXML(this.gzipCheck != null && this.gzipCheck.isSelected());
	}
}
