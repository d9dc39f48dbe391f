package jalvazo.project;

import jalvazo.atoms.model.Cell;
import jalvazo.com.ssh.SSHServer;

import java.io.File;

// the part of a project for one calculation kind; its files are in the project folder
public abstract class SubProject {

    private Project parent;

    protected SubProject(Project parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null.");
        }

        this.parent = parent;
    }

    public Project getParent() {
        return this.parent;
    }

    public File getDirectory() {
        return this.parent.getDirectory();
    }

    public String getDirectoryPath() {
        return this.parent.getDirectoryPath();
    }

    public String getDirectoryPathForRemote() {
        return this.parent.getDirectoryPathForRemote();
    }

    public SSHServer getSSHServer() {
        return this.parent.getSSHServer();
    }

    public Cell getCell() {
        return this.parent.getCell();
    }
}
