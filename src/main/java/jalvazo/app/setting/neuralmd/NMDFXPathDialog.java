/*
 * NeuralMD settings: the base folders plus a license file and a GPU count, all kept in the NMDPath
 * singleton.
 */
package jalvazo.app.setting.neuralmd;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXPathDialog;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.ProgramPath;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class NMDFXPathDialog extends NLFXPathDialog {

	/**
	 * Highest GPU count the field accepts.
	 */
	private static final int MAX_GPUS = 1024;

	@FXML
	private TextField licenseField;

	@FXML
	private TextField gpusField;

	public NMDFXPathDialog(NLFXMainController mainController) {
		super("NeuralMD");
	}

	@Override
	protected ProgramPath getProgramPath() {
		return NMDPath.getInstance();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		setText(this.licenseField, NMDPath.getInstance().getLicensePath());
		setText(this.gpusField, NMDPath.getInstance().getNumGPUs());
	}

	@Override
	protected String checkProperties() {
		String message = super.checkProperties();
		// Checks run in order, and the message shown is the first failure: folders, then the
		// license file (which must exist if one is given), then GPUs from 0 to MAX_GPUS.
		message = message != null ? message : checkFile("License file", this.licenseField);
		return message != null ? message : checkInteger("Number of GPUs", this.gpusField, 0, MAX_GPUS);
	}

	@Override
	protected void setProperties() {
		super.setProperties();
		NMDPath.getInstance().setLicensePath(getText(this.licenseField));
		String gpus = getText(this.gpusField);
		// parseInt can rely on checkInteger having passed before OK closed the dialog. For
		// example, " 8 " is trimmed to "8" and saved as 8, while an empty field saves 0.
		NMDPath.getInstance().setNumGPUs(gpus == null ? 0 : Integer.parseInt(gpus));
	}
}
