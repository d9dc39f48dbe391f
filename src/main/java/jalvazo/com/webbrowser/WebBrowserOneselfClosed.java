package jalvazo.com.webbrowser;

/**
 * No-argument callback that WebBrowserFX fires when the page hides its window.
 */
@FunctionalInterface
public interface WebBrowserOneselfClosed {

    public void onOnselfClosed();
}
