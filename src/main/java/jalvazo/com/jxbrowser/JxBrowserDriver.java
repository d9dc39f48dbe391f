package jalvazo.com.jxbrowser;

import com.teamdev.jxbrowser.engine.Engine;

/**
 * The one JxBrowser engine of the program, shared by its browsers and by curl's cookies.
 */
public final class JxBrowserDriver {

    private static JxBrowserDriver instance = null;

    public static synchronized JxBrowserDriver getInstance() {
        if (instance == null) {
            instance = new JxBrowserDriver();
        }
        return instance;
    }

    private Engine engine;

    private JxBrowserDriver() {
        this.engine = null;
    }

    public synchronized Engine getEngine() {
        if (this.engine == null) {
            this.engine = Engine.newInstance();
        }
        return this.engine;
    }
}
