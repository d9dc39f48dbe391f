/*
 * Keeps an slhmc project's cell geometry as a GeometryOption, which is created on first use so
 * that reads never find it null. Geometry is taken in from a Cell and can be written back to a
 * Cell.
 */
package jalvazo.project.property.slhmc;

import jalvazo.atoms.model.Cell;
import jalvazo.project.property.GeometryOption;
import jalvazo.project.slhmc.HMCProject;

public final class HMCProjectRuntime {

    private GeometryOption geometryOption = null;

    private GeometryOption getGeometryOption() {
        if (this.geometryOption == null) {
            this.geometryOption = new GeometryOption();
        }

        return this.geometryOption;
    }

    public final synchronized void setGeometryOptionFromCell(Cell cell) {
        this.getGeometryOption().setFromCell(cell);
    }

    public final synchronized void setGeometryOptionToCell(Cell cell) {
        this.getGeometryOption().setToCell(cell);
    }

    /**
     * Copies only the geometry, into a new runtime whose own option is created fresh.
     */
    public synchronized HMCProjectRuntime copy() {
        HMCProjectRuntime runtime = new HMCProjectRuntime();
        this.getGeometryOption().copyTo(runtime.getGeometryOption());

        return runtime;
    }

    /**
     * Not synchronized itself, but the setter it calls is. A null project, or a project with no
     * cell, changes nothing.
     */
    public void fromProject(HMCProject hmcProject) {
        if (hmcProject == null) {
            return;
        }

        Cell cell = hmcProject.getCell();
        if (cell != null) {
            this.setGeometryOptionFromCell(cell);
        }
    }
}
