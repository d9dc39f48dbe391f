package jalvazo.com.path;

import jalvazo.com.env.Environments;

// the folders of a program and of its MPI on this machine, kept in the settings ("<name>_path", "<name>_mpi_path");
// an empty folder means the program is found through PATH.
public abstract class ProgramPath {

    private String name;

    protected ProgramPath(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is empty.");
        }

        this.name = name;
    }

    protected final String getValue(String key) {
        String value = Environments.getProp().getProperty(this.name + "_" + key);
        value = value == null ? null : value.trim();
        return value == null || value.isEmpty() ? null : value;
    }

    protected final void setValue(String key, String value) {
        value = value == null ? null : value.trim();
        if (value == null || value.isEmpty()) {
            Environments.getProp().removeProperty(this.name + "_" + key);
        } else {
            Environments.getProp().setProperty(this.name + "_" + key, value);
        }
    }

    public String getPath() {
        return this.getValue("path");
    }

    public void setPath(String path) {
        this.setValue("path", path);
    }

    public String getMPIPath() {
        return this.getValue("mpi_path");
    }

    public void setMPIPath(String path) {
        this.setValue("mpi_path", path);
    }
}
