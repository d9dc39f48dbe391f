package jalvazo.com.path;

// the folders of Quantum ESPRESSO (pw.x, ...) and its MPI.
public final class QEPath extends ProgramPath {

    private static QEPath instance = null;

    public static synchronized QEPath getInstance() {
        if (instance == null) {
            instance = new QEPath();
        }
        return instance;
    }

    private QEPath() {
        super("qe");
    }
}
