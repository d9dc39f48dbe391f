package jalvazo.com.webbrowser;

/**
 * WebBrowserFX passes null as webBrowser and uses a returned WebBrowserFX.
 */
@FunctionalInterface
public interface WebBrowserWindowOpened {

    // if asPopup=true, menubar, statusbar, addressbar can be hidden.
    // return WebBrowser instance if someone needs it.
    public WebBrowser onWindowOpened(WebBrowser webBrowser, boolean asPopup);
}
