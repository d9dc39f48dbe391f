/*
 * Settings dialog for the curl command and its global options: initialize fills both fields from
 * Curl, checkProperties checks only the command field through the base class's checkProgram, and
 * setProperties writes both values back to Curl.
 */
package jalvazo.app.curl;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.curl.Curl;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class NLFXCurlDialog extends NLFXSettingDialog {

	@FXML
	private TextField commandField;

	@FXML
	private TextField optionsField;

	public NLFXCurlDialog(NLFXMainController mainController) {
		super("curl");
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setText(this.commandField, Curl.getCommand());
		setText(this.optionsField, Curl.getGlobalOptions());
	}

	@Override
	protected String checkProperties() {
		return checkProgram("curl command", this.commandField);
	}

	@Override
	protected void setProperties() {
		Curl.setCommand(getText(this.commandField));
		Curl.setGlobalOptions(getText(this.optionsField));
	}
}
