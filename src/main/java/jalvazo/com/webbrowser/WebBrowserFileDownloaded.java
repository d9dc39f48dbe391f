/*
 * Callback given the file and a canceled flag by WebBrowser.onFileDownloaded.
 */
package jalvazo.com.webbrowser;

import java.io.File;

@FunctionalInterface
public interface WebBrowserFileDownloaded {

    public void onFileDownloaded(File file, boolean canceled);
}
