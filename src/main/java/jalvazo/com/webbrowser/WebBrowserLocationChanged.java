/*
 * Listener given the new location string; several can be registered at once.
 */
package jalvazo.com.webbrowser;

@FunctionalInterface
public interface WebBrowserLocationChanged {

    public void onLocationChanged(String location);
}
