package jalvazo.input.lammps.gnn;

import jalvazo.com.env.Environments;

import java.io.File;

/**
 * A model of a graph neural network potential of LAMMPS, imported into an additional directory in the system folder.
 */
public abstract class GNNModelType {

    protected static File getDirectory(String dirName) {
        String path = Environments.getSystemPath();
        File directory = path == null ? null : new File(path, dirName);
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }

        return directory;
    }
}
