package com.teamdev.jxbrowser.cookie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for JxBrowser's CookieStore (see Engine): the cookies that the JDK's CookieHandler sends to a URL.
 */
public final class CookieStore {

    public CookieStore() {
    }

    public List<Cookie> cookies(String url) {
        List<Cookie> cookies = new ArrayList<>();
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null || url == null) {
            return cookies;
        }

        Map<String, List<String>> headers = null;
        try {
            headers = handler.get(URI.create(url.trim()), Collections.emptyMap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }

            for (String value : header.getValue()) {
                for (String pair : value.split(";")) {
                    int index = pair.indexOf('=');
                    String name = index < 0 ? null : pair.substring(0, index).trim();
                    if (name != null && !name.isEmpty() && !name.startsWith("$")) {
                        cookies.add(new Cookie(name, pair.substring(index + 1).trim()));
                    }
                }
            }
        }

        return cookies;
    }
}
