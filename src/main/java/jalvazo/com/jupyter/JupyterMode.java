package jalvazo.com.jupyter;

// where the Jupyter tab works: a Jupyter server the user runs, or Matlantis.
public enum JupyterMode {

    JUPYTER("jupyter"),

    MATLANTIS("matlantis");

    private final String key;

    private JupyterMode(String key) {
        this.key = key;
    }

    // the suffix of settings kept for each mode.
    public String getKey() {
        return this.key;
    }
}
