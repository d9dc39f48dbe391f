/*
 * Keeps geometries in order with a converged flag, and each call takes the lock. copyGeometryList
 * copies the list but shares the geometries, which do not change after construction. Null
 * additions are ignored.
 */
package jalvazo.project.property.qe;

import java.util.ArrayList;
import java.util.List;

// the structures of the ionic steps of an optimization or MD, and whether it converged (or ended)
public class QEProjectGeometryList {

    private List<QEProjectGeometry> geometries;

    private boolean converged;

    public QEProjectGeometryList() {
        this.geometries = new ArrayList<>();
        this.converged = false;
    }

    public synchronized QEProjectGeometryList copyGeometryList() {
        QEProjectGeometryList copy = new QEProjectGeometryList();
        copy.geometries.addAll(this.geometries);
        copy.converged = this.converged;
        return copy;
    }

    public synchronized int numGeometries() {
        return this.geometries.size();
    }

    public synchronized QEProjectGeometry getGeometry(int index) {
        // An index out of range gives null instead of throwing.
        return index < 0 || index >= this.geometries.size() ? null : this.geometries.get(index);
    }

    public synchronized void addGeometry(QEProjectGeometry geometry) {
        if (geometry != null) {
            this.geometries.add(geometry);
        }
    }

    public synchronized boolean isConverged() {
        return this.converged;
    }

    public synchronized void setConverged(boolean converged) {
        this.converged = converged;
    }
}
