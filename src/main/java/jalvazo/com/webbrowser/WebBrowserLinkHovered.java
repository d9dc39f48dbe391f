/*
 * Callback given x and y coordinates and a URL by WebBrowser.onLinkHovered.
 */
package jalvazo.com.webbrowser;

@FunctionalInterface
public interface WebBrowserLinkHovered {

    public void onLinkHovered(double x, double y, String url);
}
