package jalvazo.project.grand;

import java.io.File;

// a project made of several projects (e.g. the NeuralMD grand project), kept in its own folder.
public abstract class GrandProject {

    private File directory;

    protected GrandProject(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }

        this.directory = directory;
    }

    public File getDirectory() {
        return this.directory;
    }
}
