package jalvazo.com.path;

import jalvazo.com.env.Environments;

// the folder of julia (for ThreeBodyTB), and whether the XML output of ThreeBodyTB is gzipped after a run.
public final class JuliaPath extends ProgramPath {

    private static final String PROP_TB3_GZIP_XML = "julia_tb3_gzip_xml";

    private static JuliaPath instance = null;

    public static synchronized JuliaPath getInstance() {
        if (instance == null) {
            instance = new JuliaPath();
        }
        return instance;
    }

    private JuliaPath() {
        super("julia");
    }

    public boolean usingTB3GzipXML() {
        return Environments.getProp().getBoolProperty(PROP_TB3_GZIP_XML, false);
    }

    public void setUsingTB3GzipXML(boolean usingTB3GzipXML) {
        Environments.getProp().setProperty(PROP_TB3_GZIP_XML, usingTB3GzipXML);
    }
}
