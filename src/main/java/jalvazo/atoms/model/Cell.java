/*
 * Holds a periodic cell: a 3x3 matrix whose rows are the lattice vectors, the atoms, two flags
 * read by the viewer, and change listeners. Each mutation updates state under the instance lock
 * and then calls fireCellChanged outside it. holdChanges and releaseChanges defer those calls and
 * merge them into one notification. Fractional coordinates come from the lattice by Cramer's rule
 * and serve both for carrying atoms along with a new lattice and for selecting the atoms inside
 * the cell. Lattices with a near-zero volume are rejected with ZeroVolumCellException.
 */
package jalvazo.atoms.model;

import jalvazo.atoms.model.exception.ZeroVolumCellException;

import java.util.ArrayList;
import java.util.List;

public class Cell {

    /**
     * Smallest accepted absolute determinant, i.e. cell volume; smaller lattices count as
     * degenerate.
     */
    private static final double VOLUME_MIN = 1.0e-6;

    private static final double EMPTY_LATTICE = 10.0;

    // an empty cubic cell, or null if it cannot be made
    public static Cell getEmptyCell() {
        double[][] lattice = { { EMPTY_LATTICE, 0.0, 0.0 }, { 0.0, EMPTY_LATTICE, 0.0 }, { 0.0, 0.0, EMPTY_LATTICE } };
        try {
            return new Cell(lattice);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copied on the way in and out, so no outside array ever aliases it.
     */
    private double[][] lattice;

    private List<Atom> atoms;

    private boolean reducingAtoms;

    private boolean resolvingBonds;

    /**
     * Nesting depth of holdChanges calls; notifications are deferred while it is positive.
     */
    private int holdingCount;

    /**
     * Records that a notification was suppressed, so that the release bringing the count back to
     * zero fires exactly one.
     */
    private boolean changedWhileHolding;

    private List<Runnable> onCellChanged;

    public Cell(double[][] lattice) throws ZeroVolumCellException {
        if (lattice == null) {
            throw new IllegalArgumentException("lattice is null.");
        }

        if (isIrregularLattice(lattice)) {
            throw new ZeroVolumCellException();
        }

        this.lattice = copyMatrix(lattice);
        this.atoms = new ArrayList<>();
        this.reducingAtoms = false;
        this.resolvingBonds = true;
        this.holdingCount = 0;
        this.changedWhileHolding = false;
        this.onCellChanged = new ArrayList<>();
    }

    private static double[][] copyMatrix(double[][] matrix) {
        double[][] copy = new double[3][];
        for (int i = 0; i < 3; i++) {
            // Each row is cloned, so the copy shares no arrays with the argument; only the first
            // three rows are taken.
            copy[i] = matrix[i].clone();
        }
        return copy;
    }

    private static double determinant(double[][] m) {
        // Cofactor expansion along the first row, equal to a·(b×c); its absolute value is the cell
        // volume.
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    // true if the lattice is not a 3x3 matrix of finite numbers with a non-zero volume
    public boolean isIrregularLattice(double[][] lattice) {
        if (lattice == null || lattice.length < 3) {
            return true;
        }

        for (int i = 0; i < 3; i++) {
            if (lattice[i] == null || lattice[i].length < 3) {
                return true;
            }
            for (int j = 0; j < 3; j++) {
                if (!Double.isFinite(lattice[i][j])) {
                    return true;
                }
            }
        }

        // E.g. coplanar vectors give determinant 0 and are rejected, while a 10x10x10 cube gives
        // 1000.
        return Math.abs(determinant(lattice)) < VOLUME_MIN;
    }

    public synchronized double[][] copyLattice() {
        return copyMatrix(this.lattice);
    }

    // mode 1: atoms move with the lattice (fractional coordinates kept); otherwise Cartesian positions are kept
    public void moveLattice(double[][] lattice, int mode) throws ZeroVolumCellException {
        if (this.isIrregularLattice(lattice)) {
            throw new ZeroVolumCellException();
        }

        synchronized (this) {
            double[][] newLattice = copyMatrix(lattice);
            // In mode 1, fraction f maps to f0*a' + f1*b' + f2*c' with the new rows. E.g. an atom
            // at fraction (0.5,0,0) of a 10 cube moves from x=5 to x=6 when a grows to 12.
            if (mode == 1) {
                for (Atom atom : this.atoms) {
                    // The fraction is taken against the old lattice, which is replaced only after
                    // the loop.
                    double[] frac = this.toFractional(atom.getX(), atom.getY(), atom.getZ());
                    // Detaching each atom while it moves keeps moveTo from running the listeners
                    // once per atom, and from doing so under this lock; the single notification
                    // follows the loop.
                    atom.setCell(null);
                    atom.moveTo(
                            frac[0] * newLattice[0][0] + frac[1] * newLattice[1][0] + frac[2] * newLattice[2][0],
                            frac[0] * newLattice[0][1] + frac[1] * newLattice[1][1] + frac[2] * newLattice[2][1],
                            frac[0] * newLattice[0][2] + frac[1] * newLattice[1][2] + frac[2] * newLattice[2][2]);
                    atom.setCell(this);
                }
            }
            this.lattice = newLattice;
        }

        this.fireCellChanged();
    }

    private synchronized double[] toFractional(double x, double y, double z) {
        double[][] m = this.lattice;
        // Replacing row i by the position and dividing determinants solves x = f0*a + f1*b + f2*c
        // for f_i. det is nonzero because the constructor and moveLattice reject near-zero
        // volumes.
        double det = determinant(m);
        double[] frac = new double[3];
        for (int i = 0; i < 3; i++) {
            double[][] n = copyMatrix(m);
            n[i][0] = x;
            n[i][1] = y;
            n[i][2] = z;
            frac[i] = determinant(n) / det;
        }
        return frac;
    }

    // all atoms, or only those inside the cell (fractional coordinates in [0, 1))
    public synchronized int numAtoms(boolean all) {
        // Counting only the atoms inside builds the filtered array, which costs one fractional
        // conversion per atom.
        return all ? this.atoms.size() : this.listAtoms(false).length;
    }

    public synchronized Atom[] listAtoms(boolean all) {
        if (all) {
            // Returns a snapshot array, so later changes to the cell don't alter it.
            return this.atoms.toArray(new Atom[0]);
        }

        List<Atom> inside = new ArrayList<>();
        for (Atom atom : this.atoms) {
            double[] frac = this.toFractional(atom.getX(), atom.getY(), atom.getZ());
            // The half-open range counts an atom on a face once: fraction 0 is inside, fraction 1
            // is not.
            if (frac[0] >= 0.0 && frac[0] < 1.0 && frac[1] >= 0.0 && frac[1] < 1.0 && frac[2] >= 0.0 && frac[2] < 1.0) {
                inside.add(atom);
            }
        }
        return inside.toArray(new Atom[0]);
    }

    public void addAtom(Atom atom) {
        if (atom == null) {
            return;
        }

        synchronized (this) {
            // Duplicates are not checked, so adding the same atom twice lists it twice.
            this.atoms.add(atom);
            atom.setCell(this);
        }

        this.fireCellChanged();
    }

    public void removeAllAtoms() {
        synchronized (this) {
            // Atoms are detached first, so later edits to them no longer notify this cell.
            for (Atom atom : this.atoms) {
                atom.setCell(null);
            }
            this.atoms.clear();
        }

        this.fireCellChanged();
    }

    // copies the lattice (and the atoms, if withAtoms) into the cell
    public void copyTo(Cell cell, boolean withAtoms) {
        // Copying into itself is skipped, because removeAllAtoms would empty the source before its
        // atoms were read.
        if (cell == null || cell == this) {
            return;
        }

        // Holding the target's changes merges the lattice move, the clearing and every addAtom
        // into one notification. The finally block releases it even when the lattice is rejected.
        cell.holdChanges();
        try {
            // Mode 0 leaves the target's Cartesian positions alone, since the atoms are replaced
            // right after with this cell's positions.
            cell.moveLattice(this.copyLattice(), 0);
            if (withAtoms) {
                cell.removeAllAtoms();
                for (Atom atom : this.listAtoms(true)) {
                    // New Atom objects are made, so the two cells never share atoms or their cell
                    // back-reference.
                    cell.addAtom(new Atom(atom.getName(), atom.getX(), atom.getY(), atom.getZ()));
                }
            }
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
        } finally {
            cell.releaseChanges();
        }
    }

    public synchronized boolean isReducingAtoms() {
        return this.reducingAtoms;
    }

    /**
     * toNotify lets a caller switch the flag without a redraw; endReducingAtoms always notifies.
     */
    public void startReducingAtoms(boolean toNotify) {
        synchronized (this) {
            this.reducingAtoms = true;
        }
        if (toNotify) {
            this.fireCellChanged();
        }
    }

    public void endReducingAtoms() {
        synchronized (this) {
            this.reducingAtoms = false;
        }
        this.fireCellChanged();
    }

    public synchronized boolean isResolvingBonds() {
        return this.resolvingBonds;
    }

    public void stopResolvingBonds(boolean toNotify) {
        synchronized (this) {
            this.resolvingBonds = false;
        }
        if (toNotify) {
            this.fireCellChanged();
        }
    }

    public void restartResolvingBonds() {
        synchronized (this) {
            this.resolvingBonds = true;
        }
        this.fireCellChanged();
    }

    // changes made between holdChanges and releaseChanges are notified once
    public synchronized void holdChanges() {
        this.holdingCount++;
    }

    public void releaseChanges() {
        boolean toFire = false;
        synchronized (this) {
            // Clamped at zero, so an extra release can't push the count negative and suppress
            // later notifications.
            this.holdingCount = Math.max(0, this.holdingCount - 1);
            toFire = this.holdingCount == 0 && this.changedWhileHolding;
            if (toFire) {
                this.changedWhileHolding = false;
            }
        }
        if (toFire) {
            this.fireCellChanged();
        }
    }

    public synchronized void addOnCellChanged(Runnable onCellChanged) {
        if (onCellChanged != null) {
            this.onCellChanged.add(onCellChanged);
        }
    }

    protected void fireCellChanged() {
        Runnable[] listeners = null;
        synchronized (this) {
            // While held, only the flag is set, and the notification is left to releaseChanges.
            if (this.holdingCount > 0) {
                this.changedWhileHolding = true;
                return;
            }
            // Listeners are copied under the lock and run after it. A listener can therefore
            // register others without disturbing this loop, and it runs without holding the cell's
            // lock.
            listeners = this.onCellChanged.toArray(new Runnable[0]);
        }

        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
