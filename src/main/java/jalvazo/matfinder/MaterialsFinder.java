package jalvazo.matfinder;

import jalvazo.com.env.Environments;

// the search of materials (the Materials Project) and where its pages open
public final class MaterialsFinder {

    private static final String PROP_EXTERNAL_BROWSER = "materials_finder_external_browser";

    private MaterialsFinder() {
    }

    // true: pages open in the system's web browser; false (default): in a browser tab of the program
    public static boolean isExternalBrowser() {
        return Environments.getProp().getBoolProperty(PROP_EXTERNAL_BROWSER, false);
    }
}
