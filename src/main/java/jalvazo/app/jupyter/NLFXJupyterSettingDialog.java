/*
 * Stores the URL opened for each Jupyter mode as a property keyed by a prefix plus the mode key.
 * When nothing is stored, getURL falls back to a local Jupyter Lab address or the Matlantis site.
 * The dialog shows the effective URL of both modes and checks that each entry is either empty or
 * an http/https URL with a host. On save it stores each entry, or removes its property when the
 * field yields null so the default applies again.
 */
package jalvazo.app.jupyter;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.jupyter.JupyterMode;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * The URL that the Jupyter tab opens for each mode: the Jupyter server that the user runs, and Matlantis.
 */
public class NLFXJupyterSettingDialog extends NLFXSettingDialog {

	private static final String PROP_URL = "jupyter_url_";

	private static final String DEF_JUPYTER_URL = "http://localhost:8888/lab";

	private static final String DEF_MATLANTIS_URL = "https://matlantis.com/";

	public static String getURL(JupyterMode jupyterMode) {
		if (jupyterMode == null) {
			return null;
		}

		// Only MATLANTIS gets the Matlantis default; every other mode falls back to the local
		// Jupyter address.
		return Environments.getProp().getProperty(PROP_URL + jupyterMode.getKey(),
				jupyterMode == JupyterMode.MATLANTIS ? DEF_MATLANTIS_URL : DEF_JUPYTER_URL);
	}

	@FXML
	private TextField jupyterField;

	@FXML
	private TextField matlantisField;

	public NLFXJupyterSettingDialog(NLFXMainController mainController) {
		super("Jupyter");
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setText(this.jupyterField, getURL(JupyterMode.JUPYTER));
		setText(this.matlantisField, getURL(JupyterMode.MATLANTIS));
	}

	@Override
	protected String checkProperties() {
		String message = checkURL("URL of Jupyter server", this.jupyterField);
		// Checking stops at the first failing field, so only one message is returned.
		return message != null ? message : checkURL("URL of Matlantis", this.matlantisField);
	}

	// an http(s) URL with a host; empty means the default
	private static String checkURL(String label, TextField field) {
		String text = getText(field);
		URI uri = null;
		try {
			// A null text skips parsing and is accepted below, meaning the default.
			uri = text == null ? null : new URI(text);
		} catch (URISyntaxException e) {
			return label + ": " + e.getMessage();
		}

		if (uri == null || (uri.getHost() != null
				&& ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())))) {
			return null;
		}

		return label + ": " + text + " is not a URL of http or https.";
	}

	@Override
	protected void setProperties() {
		this.setURL(JupyterMode.JUPYTER, getText(this.jupyterField));
		this.setURL(JupyterMode.MATLANTIS, getText(this.matlantisField));
	}

	private void setURL(JupyterMode jupyterMode, String url) {
		if (url == null) {
			// Removing the property makes getURL return the default again.
			Environments.getProp().removeProperty(PROP_URL + jupyterMode.getKey());
		} else {
			Environments.getProp().setProperty(PROP_URL + jupyterMode.getKey(), url);
		}
	}
}
