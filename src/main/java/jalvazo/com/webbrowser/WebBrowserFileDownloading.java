/*
 * Callback given a suggested file name and chooser flag that returns an optional target File.
 */
package jalvazo.com.webbrowser;

import java.io.File;
import java.util.Optional;

@FunctionalInterface
public interface WebBrowserFileDownloading {

    public Optional<File> onFileDownloading(String suggestedFileName, boolean usingOwnFileChooser);
}
