package jalvazo.advancephase.inputinterface;

/**
 * Markers of an AdvancePHASE input file, and the kinds of its lines given to the EntryTokenizer.
 */
public final class DataManager {

    // kinds of lines
    public static final String entry = "entry";

    public static final String tableStart = "tableStart";

    public static final String tableEntry = "tableEntry";

    public static final String UNITS = "#units";

    public static final String DEFAULT = "#default";

    // a table begins at "#tag col1 col2 ..."; its missing values are asterisks
    public static final String HASH = "#";

    public static final String AST = "*";

    // values of cell vectors are kept whole
    public static final String[] CELL_VECTORS = { "a_vector", "b_vector", "c_vector" };

    private DataManager() {
    }
}
