/*
 * Singleton that picks the WebBrowser implementation. The web_browser_type property, default
 * "jxbrowser", chooses WebBrowserJxB when it matches case-insensitively, and WebBrowserFX
 * otherwise.
 */
package jalvazo.com.webbrowser;

import jalvazo.com.env.Environments;

import javafx.stage.Stage;

public final class WebBrowserFactory {

    /**
     * Read once when the class is initialised; later changes to the property are not seen.
     */
    private static final String WEB_BROWSER_TYPE =
            Environments.getProp().getProperty("web_browser_type", "jxbrowser");

    private static WebBrowserFactory instance = null;

    public static WebBrowserFactory getInstance() {
        if (instance == null) {
            instance = new WebBrowserFactory();
        }
        return instance;
    }

    private WebBrowserFactory() {
    }

    /**
     * This overload always asks for a browser with a view.
     */
    public WebBrowser getWebBrowser(Stage stage) {
        return this.getWebBrowser(true, stage);
    }

    public WebBrowser getWebBrowser(boolean withView, Stage stage) {
        return this.getWebBrowser(withView, "jxbrowser".equalsIgnoreCase(WEB_BROWSER_TYPE), stage);
    }

    /**
     * Only WebBrowserJxB receives the stage; WebBrowserFX is built from withView alone.
     */
    public WebBrowser getWebBrowser(boolean withView, boolean withJxBrowser, Stage stage) {
        WebBrowser webBrowser = null;
        if (withJxBrowser) {
            webBrowser = new WebBrowserJxB(withView, stage);
        } else {
            webBrowser = new WebBrowserFX(withView);
        }
        return webBrowser;
    }
}
