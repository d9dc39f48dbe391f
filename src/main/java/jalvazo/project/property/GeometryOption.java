/*
 * Holds two drawing flags, which setFromCell copies from a cell, setToCell pushes back onto a
 * cell, and copyTo hands to another option. Each method holds this option's lock, so the two flags
 * are read or written together.
 */
package jalvazo.project.property;

import jalvazo.atoms.model.Cell;

// how a cell is drawn while its geometries change (reduced atoms, bonds), kept with the calculation
public class GeometryOption {

    /**
     * A new option asks for full atoms and resolved bonds until a cell's flags are copied in.
     */
    private boolean reducingAtoms = false;

    private boolean resolvingBonds = true;

    public synchronized void setFromCell(Cell cell) {
        if (cell != null) {
            this.reducingAtoms = cell.isReducingAtoms();
            this.resolvingBonds = cell.isResolvingBonds();
        }
    }

    public synchronized void setToCell(Cell cell) {
        if (cell == null) {
            return;
        }

        // A start or end call is made only when the stored flag differs from the cell's current
        // one, so a cell already in the wanted state is left alone.
        if (this.reducingAtoms != cell.isReducingAtoms()) {
            if (this.reducingAtoms) {
                cell.startReducingAtoms(true);
            } else {
                cell.endReducingAtoms();
            }
        }

        if (this.resolvingBonds != cell.isResolvingBonds()) {
            if (this.resolvingBonds) {
                cell.restartResolvingBonds();
            } else {
                cell.stopResolvingBonds(true);
            }
        }
    }

    public synchronized void copyTo(GeometryOption option) {
        // A null target or the option itself is ignored.
        if (option != null && option != this) {
            option.reducingAtoms = this.reducingAtoms;
            option.resolvingBonds = this.resolvingBonds;
        }
    }
}
