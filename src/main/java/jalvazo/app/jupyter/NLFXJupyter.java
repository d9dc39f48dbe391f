/*
 * Wraps a Jupyter view as an app component: the constructor passes an FXML resource name and a new
 * controller, built from the main controller and mode, to the superclass, and every other method
 * forwards to that controller, returning null or doing nothing while no controller is set.
 */
package jalvazo.app.jupyter;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.NLFXMainController;
import jalvazo.com.jupyter.JupyterMode;
import jalvazo.com.webbrowser.WebBrowser;

import java.io.IOException;

import javafx.scene.Node;

public final class NLFXJupyter extends NLFXAppComponent<NLFXJupyterController> {

    public NLFXJupyter(NLFXMainController mainController, JupyterMode jupyterMode) throws IOException {
        // The controller is built inside the super call, so it cannot receive a reference to this
        // component.
        super("NLFXJupyter.fxml", new NLFXJupyterController(mainController, jupyterMode));
    }

    public JupyterMode getJupyterMode() {
        return this.controller == null ? null : this.controller.getJupyterMode();
    }

    public WebBrowser getWebBrowser() {
        return this.controller == null ? null : this.controller.getWebBrowser();
    }

    public String getURL() {
        return this.controller == null ? null : this.controller.getURL();
    }

    public Node getPrincipalNode() {
        return this.controller == null ? null : this.controller.getPrincipalNode();
    }

    public void showAtomsCode() {
        // Without a controller the call is silently skipped rather than failing.
        if (this.controller != null) {
            this.controller.showAtomsCode();
        }
    }

    public void openBrowser() {
        if (this.controller != null) {
            this.controller.openBrowser();
        }
    }
}
