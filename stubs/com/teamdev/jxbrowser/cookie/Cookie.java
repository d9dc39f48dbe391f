package com.teamdev.jxbrowser.cookie;

/**
 * Stand-in for JxBrowser's Cookie (see Engine): a name and its value.
 */
public final class Cookie {

    private final String name;

    private final String value;

    Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return this.name;
    }

    public String value() {
        return this.value;
    }
}
