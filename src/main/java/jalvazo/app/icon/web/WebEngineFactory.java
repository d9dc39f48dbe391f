package jalvazo.app.icon.web;

import javafx.scene.web.WebEngine;

// the web engine is started once at the start (on the FX thread), so that the first web page opens without delay
public final class WebEngineFactory {

	private static WebEngineFactory instance = null;

	public static synchronized WebEngineFactory getInstance() {
		if (instance == null) {
			instance = new WebEngineFactory();
		}
		return instance;
	}

	private WebEngine webEngine;

	private WebEngineFactory() {
		this.webEngine = null;
	}

	public void touchAllWebEngines() {
		if (this.webEngine == null) {
			this.webEngine = new WebEngine();
			this.webEngine.loadContent("");
		}
	}
}
