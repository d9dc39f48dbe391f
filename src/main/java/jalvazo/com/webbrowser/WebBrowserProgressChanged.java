/*
 * Listener given load progress: 0.0 to 1.0, or -1 when WebBrowserFX's worker is indeterminate.
 */
package jalvazo.com.webbrowser;

@FunctionalInterface
public interface WebBrowserProgressChanged {

    public void onProgressChanged(double progress);
}
