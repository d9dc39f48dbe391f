/*
 * Callback given whether findText matched; WebBrowserFX posts it on the JavaFX thread.
 */
package jalvazo.com.webbrowser;

@FunctionalInterface
public interface WebBrowserTextFound {

    public void onTextFound(boolean found);
}
