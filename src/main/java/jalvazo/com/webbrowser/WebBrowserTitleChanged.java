/*
 * Listener given the page title each time WebBrowser.onTitleChanged dispatches.
 */
package jalvazo.com.webbrowser;

@FunctionalInterface
public interface WebBrowserTitleChanged {

    public void onTitleChanged(String title);
}
