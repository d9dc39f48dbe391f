/*
 * Shows a Jupyter server inside the app: the controller loads the URL configured for its mode into
 * a web browser from the factory and wires the tab's buttons to the atoms code, reload and an
 * external browser. It also answers the JupyterView queries, reading per-mode flags whose keys
 * append the mode key to a fixed prefix, and downloads files from the same configured URL.
 * initialize must run first, because the browser stays null until then.
 */
package jalvazo.app.jupyter;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMainController;
import jalvazo.atoms.writer.AtomsToJupyter;
import jalvazo.com.env.Environments;
import jalvazo.com.jupyter.JupyterMode;
import jalvazo.com.jupyter.JupyterServer;
import jalvazo.com.jupyter.JupyterView;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.webbrowser.WebBrowser;
import jalvazo.com.webbrowser.WebBrowserFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

// the Jupyter tab: the server of the mode (its URL is the setting of NLFXJupyterSettingDialog) in a web browser
public class NLFXJupyterController extends NLFXAppController implements JupyterView {

	/**
	 * The mode key is appended to these prefixes, so each Jupyter mode keeps its own NGLView
	 * flags.
	 */
	private static final String PROP_NGLVIEW = "jupyter_nglview_";

	private static final String PROP_NGLVIEW_MOLECULE = "jupyter_nglview_molecule_";

	private static final double GRAPHIC_SIZE = 16.0;

	private static final String GRAPHIC_STYLE = "-fx-fill: derive(-fx-text-base-color, 20%)";

	@FXML
	private BorderPane jupyterPane;

	@FXML
	private Button atomsCodeButton;

	@FXML
	private Button reloadButton;

	@FXML
	private Button browserButton;

	private JupyterMode jupyterMode;

	private WebBrowser webBrowser;

	private NLFXJupyterAtomsCodeDialog atomsCodeDialog;

	public NLFXJupyterController(NLFXMainController mainController, JupyterMode jupyterMode) {
		super(mainController);

		if (jupyterMode == null) {
			throw new IllegalArgumentException("jupyterMode is null.");
		}

		this.jupyterMode = jupyterMode;
		this.webBrowser = null;
		this.atomsCodeDialog = null;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.webBrowser = WebBrowserFactory.getInstance().getWebBrowser(this.getStage());
		if (this.mainController != null) {
			// windows opened by Jupyter's pages (notebooks...) become browser tabs
			this.webBrowser.setOnWindowOpened((webBrowser_, asPopup) -> this.mainController.createWebBrowserTab());
		}

		if (this.jupyterPane != null) {
			this.jupyterPane.setCenter(this.webBrowser.getView());
		}

		if (this.atomsCodeButton != null) {
			this.atomsCodeButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.FILE_TEXT, GRAPHIC_SIZE, GRAPHIC_STYLE));
			this.atomsCodeButton.setOnAction(event -> this.showAtomsCode());
		}

		if (this.reloadButton != null) {
			this.reloadButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.ARROW_ROUND, GRAPHIC_SIZE, GRAPHIC_STYLE));
			this.reloadButton.setOnAction(event -> this.webBrowser.reload());
		}

		if (this.browserButton != null) {
			this.browserButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.OUT, GRAPHIC_SIZE, GRAPHIC_STYLE));
			this.browserButton.setOnAction(event -> this.openBrowser());
		}

		// The page loads last, after the view is placed and the buttons are wired.
		this.webBrowser.load(this.getURL());
	}

	public JupyterMode getJupyterMode() {
		return this.jupyterMode;
	}

	@Override
	public JupyterMode getMode() {
		return this.jupyterMode;
	}

	public WebBrowser getWebBrowser() {
		return this.webBrowser;
	}

	public String getURL() {
		return NLFXJupyterSettingDialog.getURL(this.jupyterMode);
	}

	public Node getPrincipalNode() {
		return this.webBrowser == null ? null : this.webBrowser.getView();
	}

	// one dialog of the code at a time
	public void showAtomsCode() {
		// While a dialog is open it is only focused again, so at most one is shown.
		if (this.atomsCodeDialog != null && this.atomsCodeDialog.isShowing()) {
			this.atomsCodeDialog.getDialogPane().requestFocus();
			return;
		}

		this.atomsCodeDialog = new NLFXJupyterAtomsCodeDialog(this);
		this.atomsCodeDialog.show();
	}

	// the server in the system's web browser, or else in a browser tab
	public void openBrowser() {
		String url = this.getURL();
		if (url == null || url.isBlank()) {
			return;
		}

		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			// The system browser is called off the FX thread so the UI does not wait on it; as a
			// daemon the thread does not keep the JVM alive at exit.
			Thread thread = new Thread(() -> {
				try {
					// Trimmed because surrounding spaces would make the URI constructor throw.
					Desktop.getDesktop().browse(new URI(url.trim()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.setDaemon(true);
			thread.start();

		} else if (this.mainController != null) {
			// Without desktop browsing the page opens inside the app instead.
			this.mainController.showWebPage(url);
		}
	}

	@Override
	public String getUploadedFilePath() {
		return AtomsToJupyter.getUploadedFilePath(this.jupyterMode);
	}

	@Override
	public boolean isUsingNGLView() {
		// Both flags default to false when no property is stored for the mode.
		return Environments.getProp().getBoolProperty(PROP_NGLVIEW + this.jupyterMode.getKey(), false);
	}

	@Override
	public boolean isNGLViewForMolecule() {
		return Environments.getProp().getBoolProperty(PROP_NGLVIEW_MOLECULE + this.jupyterMode.getKey(), false);
	}

	@Override
	public String downloadFromJupyter(String path) {
		try {
			// A new server client is built from the current URL on each call; I/O or argument
			// failures are printed and return null, so callers must handle null.
			return new JupyterServer(this.getURL()).download(path);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
