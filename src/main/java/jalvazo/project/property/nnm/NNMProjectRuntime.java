package jalvazo.project.property.nnm;

import jalvazo.atoms.model.Cell;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.GeometryOption;

// how the geometries of the calculation are shown (the options of the project's cell when it ran)
public final class NNMProjectRuntime {

    private GeometryOption geometryOption = null;

    private GeometryOption getGeometryOption() {
        if (this.geometryOption == null) {
            this.geometryOption = new GeometryOption();
        }

        return this.geometryOption;
    }

    public synchronized void setGeometryOptionToCell(Cell cell) {
        this.getGeometryOption().setToCell(cell);
    }

    public synchronized void fromProject(NNMProject nnmProject) {
        Cell cell = nnmProject == null ? null : nnmProject.getCell();
        if (cell != null) {
            this.getGeometryOption().setFromCell(cell);
        }
    }
}
