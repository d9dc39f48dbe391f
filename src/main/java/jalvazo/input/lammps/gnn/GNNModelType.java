package jalvazo.input.lammps.gnn;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * A model of a graph neural network potential of LAMMPS, imported into an additional directory in the system folder
 * (a file or folder).
 */
public abstract class GNNModelType {

    private String name;

    private File file;

    protected GNNModelType(String name, File file) {
        this.name = name;
        this.file = file;
    }

    // the imported model
    public File getFile() {
        return this.file;
    }

    @Override
    public String toString() {
        return this.name;
    }

    protected static File getDirectory(String dirName) {
        String path = Environments.getSystemPath();
        File directory = path == null ? null : new File(path, dirName);
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }

        return directory;
    }

    protected static File[] listModels(File directory, FileFilter filter) {
        File[] files = directory == null ? null : directory.listFiles(filter);
        if (files == null) {
            return new File[0];
        }

        Arrays.sort(files);
        return files;
    }
}
