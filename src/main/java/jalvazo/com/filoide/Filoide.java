package jalvazo.com.filoide;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

// a file that may be on this machine or on a server; this class is the local one.
public class Filoide {

    protected File file;

    protected Filoide(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null.");
        }

        this.file = file;
    }

    public String getName() {
        return this.file.getName();
    }

    // the local path.
    public String getPath() {
        return this.file.getPath();
    }

    // the local file (a remote one is downloaded first).
    public File getFile() {
        return this.file;
    }

    public boolean isFile() {
        return this.file.isFile();
    }

    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    public long length() {
        return this.file.length();
    }

    protected Filoide createChild(File child) {
        return new Filoide(child);
    }

    // the files of the folder, or null if it cannot be listed.
    public Filoide[] listFiloides() {
        File[] files = this.file.listFiles();
        if (files == null) {
            return null;
        }

        Filoide[] filoides = new Filoide[files.length];
        for (int i = 0; i < files.length; i++) {
            filoides[i] = this.createChild(files[i]);
        }
        return filoides;
    }

    // the files of the folder, asked again (not from a cache).
    public Filoide[] listFiloidesStrongly() {
        return this.listFiloides();
    }

    public Filoide[] listFiloides(FilenameFilter filter) {
        Filoide[] filoides = this.listFiloides();
        if (filoides == null || filter == null) {
            return filoides;
        }

        List<Filoide> list = new ArrayList<>();
        for (Filoide filoide : filoides) {
            if (filter.accept(this.file, filoide.getName())) {
                list.add(filoide);
            }
        }
        return list.toArray(new Filoide[list.size()]);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Filoide && ((Filoide) obj).file.getAbsoluteFile().equals(this.file.getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return this.file.getAbsoluteFile().hashCode();
    }

    @Override
    public String toString() {
        return this.getPath();
    }
}
