package jalvazo.com.path;

import jalvazo.com.env.Environments;

// the folders of LAMMPS (lmp) and its MPI, and whether its input is edited freely before a run.
public final class LMPath extends ProgramPath {

    private static final String PROP_FREE_EDITOR = "lammps_free_editor";

    private static LMPath instance = null;

    public static synchronized LMPath getInstance() {
        if (instance == null) {
            instance = new LMPath();
        }
        return instance;
    }

    private LMPath() {
        super("lammps");
    }

    public boolean usingFreeEditor() {
        return Environments.getProp().getBoolProperty(PROP_FREE_EDITOR, false);
    }

    public void setUsingFreeEditor(boolean usingFreeEditor) {
        Environments.getProp().setProperty(PROP_FREE_EDITOR, usingFreeEditor);
    }
}
