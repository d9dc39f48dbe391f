package jalvazo.project.property.data;

import jalvazo.com.filoide.Filoide;

// data read from a result file (local or on a server)
public abstract class AbstractData {

    protected Filoide root;

    protected AbstractData(Filoide root) {
        if (root == null) {
            throw new IllegalArgumentException("root is null.");
        }

        this.root = root;
    }
}
