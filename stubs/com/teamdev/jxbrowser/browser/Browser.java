package com.teamdev.jxbrowser.browser;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Stand-in for JxBrowser's Browser (see com.teamdev.jxbrowser.engine.Engine): one page in a JavaFX WebView, made on the JavaFX thread.
 * The calls of JxBrowser's navigation(), zoom() and event observers are flattened into this class.
 */
public final class Browser {

    private static final double ZOOM_STEP = 0.1;

    private final WebView webView;

    private boolean stopped;

    private Consumer<String> titleChanged;

    private Consumer<String> urlChanged;

    private DoubleConsumer loadProgressChanged;

    private Consumer<String> startDownload;

    private Function<Boolean, Browser> popupOpened;

    private Runnable closedByPage;

    // its data kept in the user data folder of the engine (none: WebView's own)
    public Browser(Path userDataDir) {
        this.webView = new WebView();
        this.webView.setContextMenuEnabled(false);
        this.stopped = false;

        WebEngine engine = this.webView.getEngine();
        if (userDataDir != null) {
            engine.setUserDataDirectory(userDataDir.toFile());
        }
        engine.titleProperty().addListener(o -> {
            if (this.titleChanged != null) {
                this.titleChanged.accept(engine.getTitle());
            }
        });
        engine.locationProperty().addListener(o -> {
            if (this.urlChanged != null) {
                this.urlChanged.accept(engine.getLocation());
            }
        });
        engine.getLoadWorker().progressProperty().addListener(o -> {
            if (this.loadProgressChanged != null) {
                this.loadProgressChanged.accept(engine.getLoadWorker().getProgress());
            }
        });
        // WebKit hands content it cannot show to a download, which WebView cancels;
        // a load cancelled because another one starts is no download
        engine.getLoadWorker().stateProperty().addListener((o, oldState, newState) -> {
            if (newState == Worker.State.SCHEDULED) {
                this.stopped = false;
            } else if (newState == Worker.State.CANCELLED && !this.stopped && this.startDownload != null) {
                String url = engine.getLocation();
                Platform.runLater(() -> {
                    if (engine.getLoadWorker().getState() == Worker.State.CANCELLED && !this.stopped) {
                        this.startDownload.accept(url);
                    }
                });
            }
        });
        engine.setCreatePopupHandler(features -> {
            Browser popup = this.popupOpened == null ? null : this.popupOpened.apply(!features.hasMenu());
            return popup == null ? null : popup.webView.getEngine();
        });
        engine.setOnVisibilityChanged(event -> {
            if (!event.getData() && this.closedByPage != null) {
                this.closedByPage.run();
            }
        });
    }

    // the real one is shown through BrowserView.newInstance(browser)
    public Node view() {
        return this.webView;
    }

    public void loadUrl(String url) {
        this.webView.getEngine().load(url);
    }

    public void reload() {
        this.webView.getEngine().reload();
    }

    public void stop() {
        this.stopped = true;
        this.webView.getEngine().getLoadWorker().cancel();
    }

    public void goBack() {
        if (this.currentEntryIndex() > 0) {
            this.webView.getEngine().getHistory().go(-1);
        }
    }

    public void goForward() {
        if (this.currentEntryIndex() < this.entryCount() - 1) {
            this.webView.getEngine().getHistory().go(1);
        }
    }

    public int currentEntryIndex() {
        return this.webView.getEngine().getHistory().getCurrentIndex();
    }

    public int entryCount() {
        return this.webView.getEngine().getHistory().getEntries().size();
    }

    public String title() {
        return this.webView.getEngine().getTitle();
    }

    public String url() {
        return this.webView.getEngine().getLocation();
    }

    public Object executeJavaScript(String script) {
        return this.webView.getEngine().executeScript(script);
    }

    // flag > 0: zoom in, flag < 0: zoom out, flag = 0: reset
    public void zoom(int flag) {
        double zoom = this.webView.getZoom();
        this.webView.setZoom(flag > 0 ? zoom + ZOOM_STEP : (flag < 0 ? Math.max(zoom - ZOOM_STEP, ZOOM_STEP) : 1.0));
    }

    public void close() {
        this.stop();
        this.webView.getEngine().load("about:blank");
    }

    public void onTitleChanged(Consumer<String> titleChanged) {
        this.titleChanged = titleChanged;
    }

    public void onUrlChanged(Consumer<String> urlChanged) {
        this.urlChanged = urlChanged;
    }

    public void onLoadProgressChanged(DoubleConsumer loadProgressChanged) {
        this.loadProgressChanged = loadProgressChanged;
    }

    // gets the URL of content to download
    public void onStartDownload(Consumer<String> startDownload) {
        this.startDownload = startDownload;
    }

    // gets whether the window is a popup (no menu bar), gives the browser to show it in
    public void onPopupOpened(Function<Boolean, Browser> popupOpened) {
        this.popupOpened = popupOpened;
    }

    public void onClosedByPage(Runnable closedByPage) {
        this.closedByPage = closedByPage;
    }
}
