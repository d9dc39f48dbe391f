/*
 * Edits the proxy settings held by the ProxyServer singleton. initialize copies them into the FXML
 * fields, checkProperties validates them when OK is pressed, and setProperties writes every field
 * back and then calls initialize on the server.
 */
package jalvazo.app.proxy;

import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.proxy.ProxyServer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class NLFXProxyDialog extends NLFXSettingDialog {

	@FXML
	private CheckBox availCheck;

	@FXML
	private TextField hostField;

	@FXML
	private TextField portField;

	@FXML
	private TextField userField;

	@FXML
	private PasswordField passwordField;

	public NLFXProxyDialog() {
		super("Proxy server");
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ProxyServer proxyServer = ProxyServer.getInstance();
		if (this.availCheck != null) {
			this.availCheck.setSelected(proxyServer.isAvail());
		}

		setText(this.hostField, proxyServer.getHost());
		setText(this.portField, proxyServer.getPort());
		setText(this.userField, proxyServer.getUser());
		setText(this.passwordField, proxyServer.getPassword());
	}

	@Override
	protected String checkProperties() {
		// A host is required only while the proxy is switched on; with it off, an empty host
		// passes.
		if (this.availCheck != null && this.availCheck.isSelected() && getText(this.hostField) == null) {
			return "Host: the proxy server needs a host.";
		}

		// Port may be empty; otherwise it must be 1 to 65535, so "8080" passes and "0" or "70000"
		// fails.
		return checkInteger("Port", this.portField, 1, 65535);
	}

	// saves the settings and applies them to this Java VM
	@Override
	protected void setProperties() {
		ProxyServer proxyServer = ProxyServer.getInstance();
		// An empty field is stored as null, because getText returns null for blank text.
		proxyServer.setAvail(this.availCheck != null && this.availCheck.isSelected());
		proxyServer.setHost(getText(this.hostField));
		proxyServer.setPort(getText(this.portField));
		proxyServer.setUser(getText(this.userField));
		proxyServer.setPassword(getText(this.passwordField));
		proxyServer.initialize();
	}
}
