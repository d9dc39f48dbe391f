/*
 * JavaFX WebEngine implementation of WebBrowser, with or without a WebView node. The constructor
 * creates the engine, and initializeEngine then wires engine events into the base-class dispatch.
 * Popup requests go through onWindowOpened, and a page hiding its window becomes onOnselfClosed.
 * Title, location and load-progress changes re-read the current value and notify listeners. Other
 * methods delegate to the engine, its WebHistory and the WebView, and return neutral values or do
 * nothing when the engine or view is null. The stopped flag is read and written under this
 * instance's lock so other threads can poll isStopped.
 */
package jalvazo.com.webbrowser;

import jalvazo.com.env.Environments;

import java.io.File;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

public final class WebBrowserFX extends WebBrowser {

    /**
     * Added or removed on each zoom call, as a WebView zoom factor where 1.0 is normal size.
     */
    private static final double ZOOM_STEP = 0.1;

    private WebView webView;
    private WebEngine webEngine;

    /**
     * Set by stop or stopWithRequest and not cleared afterwards.
     */
    private boolean stopped;

    /**
     * With withView false only a headless engine exists: getView returns null and zoom does
     * nothing.
     */
    protected WebBrowserFX(boolean withView) {
        if (withView) {
            this.webView = new WebView();
            this.webEngine = this.webView.getEngine();
        } else {
            this.webView = null;
            this.webEngine = new WebEngine();
        }

        this.initializeEngine();
        this.stopped = false;
    }

    private void initializeEngine() {
        if (this.webEngine == null) {
            return;
        }

        // Only a non-empty configured path changes the engine's user data directory; otherwise the
        // engine keeps its default.
        String webdataPath = Environments.getWebsites().getWebdataPath();
        if (webdataPath != null && !webdataPath.isEmpty()) {
            this.webEngine.setUserDataDirectory(new File(webdataPath));
        }

        // A request whose features report a menu is handed on as a normal window (asPopup false);
        // missing features or no menu make it a popup. The new page loads into the engine of a
        // WebBrowserFX the handler returns, or else into a fresh engine with no view.
        this.webEngine.setCreatePopupHandler(features -> {
            WebBrowser webBrowser = null;
            if (features != null && features.hasMenu()) {
                webBrowser = this.onWindowOpened(null, false);
            } else {
                webBrowser = this.onWindowOpened(null, true);
            }

            WebEngine popupEngine = null;
            if (webBrowser != null && webBrowser instanceof WebBrowserFX) {
                popupEngine = ((WebBrowserFX) webBrowser).webEngine;
            } else {
                popupEngine = new WebEngine();
            }

            return popupEngine;
        });

        // Event data false means the page asked for its window to be hidden; that becomes
        // onOnselfClosed.
        this.webEngine.setOnVisibilityChanged(event -> {
            if (event != null && !event.getData()) {
                this.onOnselfClosed();
            }
        });

        // Invalidation listeners re-read the current value through the getters, so listeners
        // receive the latest title or location rather than an event payload.
        this.webEngine.titleProperty().addListener(o -> this.onTitleChanged(this.getTitle()));

        this.webEngine.locationProperty().addListener(o -> this.onLocationChanged(this.getLocation()));

        Worker<Void> worker = this.webEngine.getLoadWorker();
        if (worker != null) {
            // Progress runs from 0.0 to 1.0, and Worker reports -1 when it is indeterminate.
            worker.progressProperty().addListener(o -> this.onProgressChanged(this.getProgress()));
        }
    }

    public WebEngine getWebEngine() {
        return this.webEngine;
    }

    @Override
    public Node getView() {
        return this.webView;
    }

    /**
     * Loads about:blank directly, so it must run on the JavaFX application thread; this also
     * notifies location listeners if the location changes.
     */
    @Override
    public void stop() {
        if (this.webEngine != null) {
            this.webEngine.load("about:blank");
        }

        // The lock makes the new flag visible to isStopped on any thread.
        synchronized (this) {
            this.stopped = true;
        }
    }

    @Override
    public void stopWithRequest() {
        if (this.webEngine != null) {
            // Deferred through runLater so this variant can be called from any thread; the flag
            // below is set before the blank page actually loads.
            Platform.runLater(() -> this.webEngine.load("about:blank"));
        }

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
        if (this.webEngine == null) {
            return;
        }

        // Null or empty URLs are ignored; whitespace-only strings still go to the engine.
        if (url != null && !url.isEmpty()) {
            this.webEngine.load(url);
        }
    }

    @Override
    public void cancelLoading() {
        // Cancelling the load worker stops the current page load but leaves history as it is.
        Worker<Void> worker = this.webEngine == null ? null : this.webEngine.getLoadWorker();
        if (worker != null) {
            worker.cancel();
        }
    }

    @Override
    public void reload() {
        if (this.webEngine != null) {
            this.webEngine.reload();
        }
    }

    @Override
    public void cancelFileDownloading(File file) {
    }

    @Override
    public String getTitle() {
        return this.webEngine == null ? null : this.webEngine.getTitle();
    }

    @Override
    public String getLocation() {
        return this.webEngine == null ? null : this.webEngine.getLocation();
    }

    @Override
    public double getProgress() {
        // 0.0 when there is no worker; otherwise the Worker value, which may be -1.
        Worker<Void> worker = this.webEngine == null ? null : this.webEngine.getLoadWorker();
        return worker == null ? 0.0 : worker.getProgress();
    }

    @Override
    public void goBackHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            return;
        }

        // WebHistory.go throws when the offset leaves the entry range, for example going back at
        // index 0; catching it makes the call a no-op at either end.
        try {
            history.go(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goForwardHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            return;
        }

        try {
            history.go(+1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int indexOfHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            // -1 means there is no engine or history.
            return -1;
        }

        return history.getCurrentIndex();
    }

    @Override
    public int countOfHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            return 0;
        }

        ObservableList<WebHistory.Entry> entries = history.getEntries();

        return entries == null ? 0 : entries.size();
    }

    /**
     * Runs window.find with the text, case-insensitive, backward as chosen, wrapping around,
     * partial words allowed, searching frames, no dialog. Any textFound callback is posted from
     * the finally block even on blank text or an exception, then with false.
     */
    @Override
    public void findText(String text, boolean backward, WebBrowserTextFound textFound) {
        boolean found = false;

        try {
            if (text == null || text.isBlank()) {
                return;
            }

            if (this.webEngine != null) {
                // escape the text so that it stays inside the JavaScript string literal
                String escapedText = text.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                Object status = this.webEngine.executeScript(
                        MessageFormat.format("window.find(\"{0}\", false, {1}, true, false, true, false)", escapedText, backward));
                // A result that is not a Boolean counts as not found.
                if (status != null && (status instanceof Boolean)) {
                    found = ((Boolean) status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            found = false;
        } finally {
            // Copied into a final local so the lambda below can capture it.
            boolean finalFound = found;
            if (textFound != null) {
                // runLater delivers the result on the JavaFX thread after this method returns,
                // even when it was called on that thread.
                Platform.runLater(() -> textFound.onTextFound(finalFound));
            }
        }
    }

    /**
     * Zooming in has no upper bound. Each step changes the factor by 0.1 in floating point, so 1.0
     * after two steps in is about 1.2000000000000002.
     */
    @Override
    public void zoom(int flag) {
        if (this.webView == null) {
            return;
        }

        if (flag > 0) {
            double zoom = this.webView.getZoom();
            zoom += ZOOM_STEP;
            this.webView.setZoom(zoom);

        } else if (flag < 0) {
            double zoom = this.webView.getZoom();
            // Never goes below 0.1: at 0.15 a step out gives max(0.05, 0.1) = 0.1.
            zoom = Math.max(zoom - ZOOM_STEP, 0.1);
            this.webView.setZoom(zoom);

        } else {
            // Zero resets the zoom to normal size.
            this.webView.setZoom(1.0);
        }
    }
}
