/*
 * Singleton holding the Python folder under the setting prefix "python"; the first getInstance
 * call makes the only instance.
 */
package jalvazo.com.path;

// the folder of Python (python3, jupyter, ...).
public final class PyPath extends ProgramPath {

    private static PyPath instance = null;

    public static synchronized PyPath getInstance() {
        if (instance == null) {
            instance = new PyPath();
        }
        return instance;
    }

    private PyPath() {
        super("python");
    }
}
