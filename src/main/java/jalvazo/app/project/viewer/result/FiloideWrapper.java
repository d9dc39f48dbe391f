package jalvazo.app.project.viewer.result;

import jalvazo.com.filoide.Filoide;

import java.io.File;

// a file of the results, ordered by the time its local copy was written, then by its name
// (so that logs are read in the order they were written)
public class FiloideWrapper implements Comparable<FiloideWrapper> {

    private Filoide filoide;

    protected FiloideWrapper(Filoide filoide) {
        if (filoide == null) {
            throw new IllegalArgumentException("filoide is null.");
        }

        this.filoide = filoide;
    }

    public Filoide getFiloide() {
        return this.filoide;
    }

    @Override
    public int compareTo(FiloideWrapper other) {
        String name1 = this.filoide.getName();
        String name2 = other == null ? null : other.filoide.getName();
        if (name2 == null) {
            return -1;
        }

        int cmp = Long.compare(new File(this.filoide.getPath()).lastModified(), new File(other.filoide.getPath()).lastModified());
        if (cmp == 0) {
            cmp = Integer.compare(name1.length(), name2.length());
        }
        return cmp != 0 ? cmp : name1.compareTo(name2);
    }
}
