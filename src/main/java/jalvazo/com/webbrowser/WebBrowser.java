/*
 * Abstract base for an embeddable browser component. Subclasses supply the view, loading, history,
 * find and zoom; this class keeps the callback registrations and offers protected on* methods that
 * subclasses call to dispatch events. Close, window-opened, download and link-hover handlers each
 * hold one slot, and every set call replaces it. Title, location and progress listeners build up
 * in lists created on first use and are all notified in registration order. load(WebEngine) lets a
 * browser take over another engine's navigation: it loads that engine's current real location at
 * once, or waits for the first one it reaches.
 */
package jalvazo.com.webbrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.web.WebEngine;

public abstract class WebBrowser {

    /**
     * Engine watched by load(WebEngine). It is cleared once a real location has been handed to
     * load(String), and any listener whose engine no longer matches this field does nothing.
     */
    private WebEngine refWebEngine;

    private WebBrowserOneselfClosed oneselfClosed;
    private WebBrowserWindowOpened windowOpened;
    private WebBrowserFileDownloading fileDownloading;
    private WebBrowserFileDownloaded fileDownloaded;
    private WebBrowserLinkHovered linkHovered;

    /**
     * These lists stay null until the first add, so each dispatch method checks for null as well
     * as empty.
     */
    private List<WebBrowserTitleChanged> titleChangedList;
    private List<WebBrowserLocationChanged> locationChangedList;
    private List<WebBrowserProgressChanged> progressChangedList;

    protected WebBrowser() {
        this.refWebEngine = null;

        this.oneselfClosed = null;
        this.windowOpened = null;
        this.fileDownloading = null;
        this.fileDownloaded = null;
        this.linkHovered = null;

        this.titleChangedList = null;
        this.locationChangedList = null;
        this.progressChangedList = null;
    }

    public abstract Node getView();

    public abstract void stop();

    public abstract void stopWithRequest();

    public abstract boolean isStopped();

    public abstract void load(String url);

    /**
     * A null engine is ignored. If the engine already shows a real page, that URL is loaded here
     * at once. Otherwise the engine is remembered and its location watched. For example, an engine
     * at "about:blank" is kept, and when it later moves to a real URL that URL is loaded here
     * once.
     */
    public final void load(WebEngine webEngine) {
        if (webEngine == null) {
            return;
        }

        String location = webEngine.getLocation();
        // Null, blank or "about:blank" (any case) counts as no page yet.
        if (location != null && !location.isBlank() && !"about:blank".equalsIgnoreCase(location)) {
            this.refWebEngine = null;
            this.load(location);
            return;
        }

        this.refWebEngine = webEngine;
        // The listener is never removed; the identity check below makes it inert after
        // refWebEngine is cleared or replaced by a later load(WebEngine).
        this.refWebEngine.locationProperty().addListener(o -> {
            if (this.refWebEngine != webEngine) {
                return;
            }

            String newLocation = this.refWebEngine.getLocation();
            if (newLocation != null && !newLocation.isBlank() && !"about:blank".equalsIgnoreCase(newLocation)) {
                // Clearing before loading means only the first real location of the source engine
                // is forwarded; later changes hit the identity check and return.
                this.refWebEngine = null;
                this.load(newLocation);
            }
        });
    }

    public abstract void cancelLoading();

    public abstract void reload();

    /**
     * Replaces any earlier handler; passing null turns the callback off.
     */
    public final void setOnOnselfClosed(WebBrowserOneselfClosed oneselfClosed) {
        this.oneselfClosed = oneselfClosed;
    }

    protected final void onOnselfClosed() {
        if (this.oneselfClosed != null) {
            this.oneselfClosed.onOnselfClosed();
        }
    }

    public final void setOnWindowOpened(WebBrowserWindowOpened windowOpened) {
        this.windowOpened = windowOpened;
    }

    /**
     * Returns the browser the handler supplies for the new window, or null when no handler is set;
     * WebBrowserFX then falls back to a detached engine.
     */
    protected final WebBrowser onWindowOpened(WebBrowser webBrowser, boolean asPopup) {
        if (this.windowOpened != null) {
            return this.windowOpened.onWindowOpened(webBrowser, asPopup);
        } else {
            return null;
        }
    }

    public abstract void cancelFileDownloading(File file);

    public final void setOnFileDownloading(WebBrowserFileDownloading fileDownloading) {
        this.fileDownloading = fileDownloading;
    }

    /**
     * Passes the suggested file name and chooser flag to the registered handler and returns its
     * answer unchanged.
     */
    protected final Optional<File> onFileDownloading(String suggestedFileName, boolean usingOwnFileChooser) {
        if (this.fileDownloading != null) {
            return this.fileDownloading.onFileDownloading(suggestedFileName, usingOwnFileChooser);
        } else {
            return null;
        }
    }

    public final void setOnFileDownloaded(WebBrowserFileDownloaded fileDownloaded) {
        this.fileDownloaded = fileDownloaded;
    }

    protected final void onFileDownloaded(File file, boolean canceled) {
        if (this.fileDownloaded != null) {
            this.fileDownloaded.onFileDownloaded(file, canceled);
        }
    }

    public final void setOnLinkHovered(WebBrowserLinkHovered linkHovered) {
        this.linkHovered = linkHovered;
    }

    protected final void onLinkHovered(double x, double y, String url) {
        if (this.linkHovered != null) {
            this.linkHovered.onLinkHovered(x, y, url);
        }
    }

    public abstract String getTitle();

    /**
     * Null listeners are dropped. Duplicates are kept and are notified once per registration.
     */
    public final void addOnTitleChanged(WebBrowserTitleChanged titleChanged) {
        if (titleChanged == null) {
            return;
        }

        if (this.titleChangedList == null) {
            this.titleChangedList = new ArrayList<WebBrowserTitleChanged>();
        }

        this.titleChangedList.add(titleChanged);
    }

    /**
     * Every registered listener gets the same title, in the order it was added.
     */
    protected final void onTitleChanged(String title) {
        if (this.titleChangedList == null || this.titleChangedList.isEmpty()) {
            return;
        }

        // A listener must not add another title listener from inside this callback: the for-each
        // iterator over the ArrayList would then throw ConcurrentModificationException.
        for (WebBrowserTitleChanged titleChanged : this.titleChangedList) {
            if (titleChanged != null) {
                titleChanged.onTitleChanged(title);
            }
        }
    }

    public abstract String getLocation();

    public final void addOnLocationChanged(WebBrowserLocationChanged locationChanged) {
        if (locationChanged == null) {
            return;
        }

        if (this.locationChangedList == null) {
            this.locationChangedList = new ArrayList<WebBrowserLocationChanged>();
        }

        this.locationChangedList.add(locationChanged);
    }

    protected final void onLocationChanged(String location) {
        if (this.locationChangedList == null || this.locationChangedList.isEmpty()) {
            return;
        }

        for (WebBrowserLocationChanged locationChanged : this.locationChangedList) {
            if (locationChanged != null) {
                locationChanged.onLocationChanged(location);
            }
        }
    }

    public abstract double getProgress();

    public final void addOnProgressChanged(WebBrowserProgressChanged progressChanged) {
        if (progressChanged == null) {
            return;
        }

        if (this.progressChangedList == null) {
            this.progressChangedList = new ArrayList<WebBrowserProgressChanged>();
        }

        this.progressChangedList.add(progressChanged);
    }

    protected final void onProgressChanged(double progress) {
        if (this.progressChangedList == null || this.progressChangedList.isEmpty()) {
            return;
        }

        for (WebBrowserProgressChanged progressChanged : this.progressChangedList) {
            if (progressChanged != null) {
                progressChanged.onProgressChanged(progress);
            }
        }
    }

    public abstract void goBackHistory();

    public abstract void goForwardHistory();

    /**
     * Zero-based index of the current history entry; with countOfHistory, back is possible when it
     * is above 0 and forward when it is below count - 1.
     */
    public abstract int indexOfHistory();

    public abstract int countOfHistory();

    // if text is null or blank,
    // no finding is executed.
    public abstract void findText(String text, boolean backward, WebBrowserTextFound textFound);

    // if flag > 0, zoom-in
    // if flag < 0, zoom-out
    // if flag = 0, no-zoom
    public abstract void zoom(int flag);
}
