package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Stand-in for JxBrowser's Engine (TeamDev's commercial Chromium engine, not available here):
 * its browsers render through JavaFX WebView, its cookies are those of the JDK's CookieHandler.
 */
public final class Engine {

    // the real one takes EngineOptions or a RenderingMode; the stand-in has one way to render
    public static Engine newInstance() {
        return new Engine();
    }

    private final CookieStore cookieStore;

    private Engine() {
        synchronized (CookieHandler.class) {
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }
        }

        this.cookieStore = new CookieStore();
    }

    // on the JavaFX thread
    public Browser newBrowser() {
        return new Browser();
    }

    public CookieStore cookieStore() {
        return this.cookieStore;
    }
}
