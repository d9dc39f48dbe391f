package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Path;

/**
 * Stand-in for JxBrowser's Engine (TeamDev's commercial Chromium engine, not available here):
 * its browsers render through JavaFX WebView and keep their data in its user data folder, its cookies are those of the
 * JDK's CookieHandler.
 */
public final class Engine {

    // the real one takes EngineOptions (with the user data folder) or a RenderingMode; the stand-in has one way to render
    public static Engine newInstance(Path userDataDir) {
        return new Engine(userDataDir);
    }

    private final CookieStore cookieStore;

    private final Path userDataDir;

    private Engine(Path userDataDir) {
        synchronized (CookieHandler.class) {
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }
        }

        this.cookieStore = new CookieStore();
        this.userDataDir = userDataDir;
    }

    // on the JavaFX thread
    public Browser newBrowser() {
        return new Browser(this.userDataDir);
    }

    public CookieStore cookieStore() {
        return this.cookieStore;
    }
}
