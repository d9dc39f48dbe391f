/*
 * Implements WebBrowser on a JxBrowser Browser taken from the shared engine, forwarding
 * navigation, history, zoom and find to it. Title, URL, progress, popup, close and download events
 * are relayed to the WebBrowser callbacks. For a download, the target file is chosen on the
 * calling thread and the copy runs on a new thread. Open streams are kept in a map, so
 * cancelFileDownloading can close them and the copy thread can tell a cancel from a finish. Two
 * static hooks, shared by all instances, supply the save-file converter and the material search
 * used by the context menu.
 */
package jalvazo.com.webbrowser;

import jalvazo.com.jxbrowser.JxBrowserDriver;

import com.teamdev.jxbrowser.browser.Browser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class WebBrowserJxB extends WebBrowser {

    /**
     * Shared by every instance; when it returns a file, the listener and the save dialog are
     * skipped.
     */
    private static SavingFileConverter savingFileConverter = null;

    /**
     * Shared by every instance; while it is null, the Search material item is disabled.
     */
    private static SearchingMaterial searchingMaterial = null;

    public static void setSavingFileConverter(SavingFileConverter converter) {
        savingFileConverter = converter;
    }

    public static void setSearchingMaterial(SearchingMaterial searching) {
        searchingMaterial = searching;
    }

    private Browser browser;

    private Node view;

    private Stage stage;

    /**
     * Last load progress reported by the browser, cached so getProgress needs no call into it.
     */
    private double progress;

    private boolean stopped;

    /**
     * Maps each download target to its open stream and is guarded by synchronizing on the map
     * itself; an entry exists only while a copy is running.
     */
    private Map<File, InputStream> downloads;

    protected WebBrowserJxB(boolean withView, Stage stage) {
        this.browser = JxBrowserDriver.getInstance().getEngine().newBrowser();
        // Without a view, pages still load, but there is no node and no context menu.
        this.view = withView ? this.browser.view() : null;
        this.stage = stage;
        this.progress = 0.0;
        this.stopped = false;
        this.downloads = new HashMap<>();

        this.initializeBrowser();
    }

    private void initializeBrowser() {
        this.browser.onTitleChanged(title -> this.onTitleChanged(title));
        this.browser.onUrlChanged(url -> this.onLocationChanged(url));
        this.browser.onLoadProgressChanged(progress -> {
            this.progress = progress;
            this.onProgressChanged(progress);
        });
        this.browser.onPopupOpened(asPopup -> {
            WebBrowser webBrowser = this.onWindowOpened(null, asPopup);
            // A popup is attached to the Browser of the WebBrowser that onWindowOpened returns;
            // for any other result, null is returned.
            return webBrowser instanceof WebBrowserJxB ? ((WebBrowserJxB) webBrowser).browser : null;
        });
        this.browser.onClosedByPage(() -> this.onOnselfClosed());
        this.browser.onStartDownload(url -> this.download(url));

        if (this.view != null) {
            this.view.setOnContextMenuRequested(event -> this.showContextMenu(event));
        }
    }

    // a menu to search the selected text as a material
    private void showContextMenu(ContextMenuEvent event) {
        // The selected text is read through JavaScript and trimmed; an empty selection disables
        // the search item.
        Object selection = this.browser.executeJavaScript("window.getSelection().toString()");
        String material = selection == null ? null : selection.toString().trim();

        MenuItem searchItem = new MenuItem("Search material" + (material == null || material.isEmpty() ? "" : " \"" + material + "\""));
        searchItem.setDisable(material == null || material.isEmpty() || searchingMaterial == null);
        // The material is captured when the menu opens, not when the item is chosen.
        searchItem.setOnAction(e -> searchingMaterial.searchMaterial(material));

        MenuItem reloadItem = new MenuItem("Reload");
        reloadItem.setOnAction(e -> this.reload());

        new ContextMenu(searchItem, reloadItem).show(this.view, event.getScreenX(), event.getScreenY());
        event.consume();
    }

    // the file to save to: by the converter, by the listener, or else chosen by the user
    private void download(String url) {
        // The name is the URL's last path segment without query or fragment, URL-decoded, so
        // ".../dir/a%20b.cif?x=1" gives "a b.cif"; a blank result becomes "download".
        String name = url == null ? "" : URLDecoder.decode(url.replaceAll("[?#].*$", "").replaceAll("^.*/", ""), StandardCharsets.UTF_8);
        name = name.isBlank() ? "download" : name.trim();

        File file = savingFileConverter == null ? null : savingFileConverter.convertSavingFile(name);
        if (file == null) {
            // A null Optional from the listener means it did not decide, so the save dialog is
            // shown; an empty Optional means no file and ends like a cancelled dialog.
            Optional<File> optFile = this.onFileDownloading(name, true);
            if (optFile == null) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setInitialFileName(name);
                optFile = Optional.ofNullable(fileChooser.showSaveDialog(this.stage));
            }
            file = optFile.orElse(null);
        }

        // With no target, the download is reported as canceled with a null file, and nothing is
        // fetched.
        if (file == null) {
            this.onFileDownloaded(null, true);
            return;
        }

        final File target = file;
        new Thread(() -> {
            boolean canceled = false;
            // The URL is fetched again through a plain stream on its own thread, not through the
            // browser.
            try (InputStream stream = URI.create(url).toURL().openStream()) {
                synchronized (this.downloads) {
                    this.downloads.put(target, stream);
                }
                Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
                canceled = true;
            }

            synchronized (this.downloads) {
                // If cancelFileDownloading already removed the entry, remove returns null and the
                // run counts as canceled even when the copy finished. A failed or canceled run
                // deletes the partial file.
                canceled = this.downloads.remove(target) == null || canceled;
            }
            if (canceled) {
                target.delete();
            }

            final boolean finalCanceled = canceled;
            // The outcome is reported on the JavaFX thread.
            Platform.runLater(() -> this.onFileDownloaded(target, finalCanceled));
        }).start();
    }

    @Override
    public void cancelFileDownloading(File file) {
        InputStream stream = null;
        synchronized (this.downloads) {
            // Removing the entry first is what the copy thread later reads as a cancel; a file
            // that is unknown or already finished has no entry, and nothing is closed.
            stream = this.downloads.remove(file);
        }

        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Node getView() {
        return this.view;
    }

    @Override
    public void stop() {
        // Closes at once on the calling thread, while stopWithRequest defers the close to the
        // JavaFX thread; both mark the browser stopped right away.
        this.browser.close();

        synchronized (this) {
            this.stopped = true;
        }
    }

    @Override
    public void stopWithRequest() {
        Platform.runLater(() -> this.browser.close());

        synchronized (this) {
            this.stopped = true;
        }
    }

    @Override
    public synchronized boolean isStopped() {
        return this.stopped;
    }

    @Override
    public void load(String url) {
        // A null or empty URL is ignored.
        if (url != null && !url.isEmpty()) {
            this.browser.loadUrl(url);
        }
    }

    @Override
    public void cancelLoading() {
        this.browser.stop();
    }

    @Override
    public void reload() {
        this.browser.reload();
    }

    @Override
    public String getTitle() {
        return this.browser.title();
    }

    @Override
    public String getLocation() {
        return this.browser.url();
    }

    @Override
    public double getProgress() {
        return this.progress;
    }

    @Override
    public void goBackHistory() {
        this.browser.goBack();
    }

    @Override
    public void goForwardHistory() {
        this.browser.goForward();
    }

    @Override
    public int indexOfHistory() {
        return this.browser.currentEntryIndex();
    }

    @Override
    public int countOfHistory() {
        return this.browser.entryCount();
    }

    @Override
    public void findText(String text, boolean backward, WebBrowserTextFound textFound) {
        boolean found = false;

        try {
            if (text == null || text.isBlank()) {
                return;
            }

            // escape the text so that it stays inside the JavaScript string literal
            String escapedText = text.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            // window.find arguments: case-insensitive, direction from backward, wrap around, whole
            // word off, search in frames on, no dialog.
            Object status = this.browser.executeJavaScript(
                    MessageFormat.format("window.find(\"{0}\", false, {1}, true, false, true, false)", escapedText, backward));
            // Only a Boolean true counts as found.
            found = Boolean.TRUE.equals(status);

        } catch (Exception e) {
            e.printStackTrace();
            found = false;
        } finally {
            // The callback is always made on the JavaFX thread, reporting not found for blank text
            // or an error, since the early return still passes through finally.
            boolean finalFound = found;
            if (textFound != null) {
                Platform.runLater(() -> textFound.onTextFound(finalFound));
            }
        }
    }

    @Override
    public void zoom(int flag) {
        this.browser.zoom(flag);
    }
}
