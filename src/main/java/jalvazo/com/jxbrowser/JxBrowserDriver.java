package jalvazo.com.jxbrowser;

import jalvazo.com.env.Environments;

import com.teamdev.jxbrowser.engine.Engine;

import java.nio.file.Path;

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
            String webdataPath = Environments.getWebsites().getWebdataPath(); // where the browsers keep their data
            this.engine = Engine.newInstance(webdataPath == null ? null : Path.of(webdataPath));
        }
        return this.engine;
    }
}
