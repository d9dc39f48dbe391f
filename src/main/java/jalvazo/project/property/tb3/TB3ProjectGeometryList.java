/*
 * Keeps relaxation steps in order with a converged flag, and a GeometryOption that moves to and
 * from a Cell. copyGeometryList copies the list, the flag and the option under the lock, but
 * shares the step objects. toMovieData builds a new XYZMovieData with the steps as frames on each
 * call.
 */
package jalvazo.project.property.tb3;

import jalvazo.atoms.model.Cell;
import jalvazo.project.property.GeometryOption;
import jalvazo.project.property.xyz.XYZMovieData;

import java.util.ArrayList;
import java.util.List;

// the steps of a ThreeBodyTB relaxation, whether it converged, and how its movie draws the cell
public class TB3ProjectGeometryList {

    private List<TB3ProjectGeometry> geometries = new ArrayList<>();

    private boolean converged = false;

    /**
     * Changed only through the two Cell methods, which do not take this object's lock.
     */
    private GeometryOption geometryOption = new GeometryOption();

    public synchronized TB3ProjectGeometryList copyGeometryList() {
        TB3ProjectGeometryList copy = new TB3ProjectGeometryList();
        // The list copy is shallow: TB3ProjectGeometry has setters, so changing a step shows
        // through both lists.
        copy.geometries.addAll(this.geometries);
        copy.converged = this.converged;
        this.geometryOption.copyTo(copy.geometryOption);
        return copy;
    }

    public synchronized void clearGeometries() {
        // Clearing also resets converged so that a restarted relaxation begins unconverged;
        // geometryOption is kept.
        this.geometries.clear();
        this.converged = false;
    }

    public synchronized void addGeometry(TB3ProjectGeometry geometry) {
        if (geometry != null) {
            this.geometries.add(geometry);
        }
    }

    public synchronized int numGeometries() {
        return this.geometries.size();
    }

    public synchronized TB3ProjectGeometry getGeometry(int index) {
        return index < 0 || index >= this.geometries.size() ? null : this.geometries.get(index);
    }

    public synchronized boolean isConverged() {
        return this.converged;
    }

    public synchronized void setConverged(boolean converged) {
        this.converged = converged;
    }

    public void setGeometryOptionFromCell(Cell cell) {
        this.geometryOption.setFromCell(cell);
    }

    public void setGeometryOptionToCell(Cell cell) {
        this.geometryOption.setToCell(cell);
    }

    // the steps as the frames of a movie
    public synchronized XYZMovieData toMovieData() {
        XYZMovieData movieData = new XYZMovieData();
        for (TB3ProjectGeometry geometry : this.geometries) {
            // Frames go in step order.
            movieData.addGeometry(geometry);
        }
        return movieData;
    }
}
