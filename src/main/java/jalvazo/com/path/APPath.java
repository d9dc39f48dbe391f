/*
 * Singleton holding the program and MPI folders under the setting prefix "advancephase", through
 * ProgramPath's getters and setters.
 */
package jalvazo.com.path;

// the folders of Advance/PHASE and its MPI.
public final class APPath extends ProgramPath {

    private static APPath instance = null;

    public static synchronized APPath getInstance() {
        if (instance == null) {
            instance = new APPath();
        }
        return instance;
    }

    private APPath() {
        super("advancephase");
    }
}
