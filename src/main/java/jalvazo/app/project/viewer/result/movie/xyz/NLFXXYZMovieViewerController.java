/*
 * Applies frames of XYZ movie data to the shared Cell. Frames come live from the subclass's
 * XYZMovieData, except between freezeGeometries and thawGeometries, when they come from an array
 * fetched at freeze time, so the frame count stays fixed while frozen. updateGeometry validates
 * the frame's lattice, moves the cell's lattice and lets the subclass set options on the cell. It
 * then either rebuilds the atoms or updates the existing ones in place, matching them by index.
 */
package jalvazo.app.project.viewer.result.movie.xyz;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.movie.NLFXMovieViewerController;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.property.ReadOnlyGeometry;
import jalvazo.project.property.xyz.ReadOnlyXYZGeometry;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;

public abstract class NLFXXYZMovieViewerController extends NLFXMovieViewerController<XYZGeometry> {

    private static final double RMIN = 0.001;

    /**
     * This is a squared-distance limit: an atom is moved only when it shifts by more than 0.001,
     * because 0.001 squared is 1.0e-6.
     */
    private static final double RRMIN = 1.0e-6;

    /**
     * While true, frames are served from geometriesSaved instead of the live movie data.
     */
    private boolean geometriesSaving;

    private XYZGeometry[] geometriesSaved;

    protected NLFXXYZMovieViewerController(NLFXProjectController projectController, Cell cell) {
        super(projectController, cell);

        this.geometriesSaving = false;
        this.geometriesSaved = null;
    }

    protected abstract XYZMovieData getXYZMovieData();

    @Override
    public final int numGeometries() {
        if (this.geometriesSaving) {
            return this.geometriesSaved == null ? 0 : this.geometriesSaved.length;
        } else {
            XYZMovieData movieData = this.getXYZMovieData();
            return movieData == null ? 0 : movieData.numGeometries();
        }
    }

    @Override
    public final XYZGeometry getGeometry() {
        return this.getXYZGeometry(this.currentIndex);
    }

    private XYZGeometry getXYZGeometry(int index) {
        XYZGeometry geometry = null;

        // Any exception, such as an index outside the saved array, becomes null, which callers
        // treat as a missing frame.
        try {
            if (this.geometriesSaving) {
                geometry = this.geometriesSaved == null ? null : this.geometriesSaved[index];
            } else {
                XYZMovieData movieData = this.getXYZMovieData();
                geometry = movieData == null ? null : movieData.getGeometry(index);
            }
        } catch (Exception e) {
            geometry = null;
        }

        return geometry;
    }

    @Override
    public final ReadOnlyGeometry getReadOnlyGeometry(int iGeom) {
        XYZGeometry geometry = this.getXYZGeometry(iGeom);
        if (geometry != null) {
            return new ReadOnlyXYZGeometry(geometry);
        } else {
            return null;
        }
    }

    @Override
    protected final void freezeGeometries() {
        // Freezing a second time keeps the first array.
        if (this.geometriesSaving) {
            return;
        }

        XYZMovieData movieData = this.getXYZMovieData();
        // Without movie data the frozen array is null, so numGeometries reports 0 until thawed.
        this.geometriesSaved = movieData == null ? null : movieData.getGeometries();

        this.geometriesSaving = true;
    }

    @Override
    protected final void thawGeometries() {
        if (!this.geometriesSaving) {
            return;
        }

        this.geometriesSaved = null;

        this.geometriesSaving = false;
    }

    @Override
    protected final XYZGeometry updateGeometry(int iGeom) {
        XYZGeometry geometry = this.getXYZGeometry(iGeom);
        if (geometry == null) {
            return null;
        }

        double[][] lattice = geometry.getLattice();
        // The lattice must pass both checks before the cell is touched; a rejected frame returns
        // null and leaves the cell unchanged.
        if (!Matrix3D.isAvailable(lattice)) {
            return null;
        }

        if (this.cell.isIrregularLattice(lattice)) {
            return null;
        }

        try {
            // A zero-volume lattice aborts the frame with null.
            this.cell.moveLattice(lattice, 2);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            return null;
        }
        this.setGeometryOptionToCell(this.cell);

        // natom2 counts the cell's atoms before this frame. Names and coordinates must cover natom
        // entries, with 3 coordinates per atom, or the frame is rejected after the lattice has
        // already moved.
        int natom = geometry.numAtoms();
        int natom2 = this.cell.numAtoms(true);

        String[] nameList = geometry.getNames();
        if (nameList == null || nameList.length < natom) {
            return null;
        }

        double[] coordList = geometry.getCoordinates();
        if (coordList == null || coordList.length < 3 * natom) {
            return null;
        }

        Atom[] refAtoms = null;
        // Existing atoms are reused only when the counts match, so cell atom i lines up with frame
        // atom i.
        if (natom == natom2) {
            refAtoms = this.cell.listAtoms(true);
        }

        // Otherwise all atoms are replaced, and entries with a null or empty name are skipped, so
        // the cell can end up with fewer atoms than natom.
        if (refAtoms == null || refAtoms.length < natom) {
            this.cell.removeAllAtoms();

            for (int i = 0; i < natom; i++) {
                // Coordinates are packed as x, y, z for each atom, so atom 2 uses entries 6, 7 and
                // 8.
                int ix = 3 * i;
                int iy = ix + 1;
                int iz = iy + 1;

                String name = nameList[i];
                if (name == null || name.isEmpty()) {
                    continue;
                }

                double x = coordList[ix];
                double y = coordList[iy];
                double z = coordList[iz];

                this.cell.addAtom(new Atom(name, x, y, z));
            }

        } else { // refAtoms are available.

            for (int i = 0; i < natom; i++) {
                int ix = 3 * i;
                int iy = ix + 1;
                int iz = iy + 1;

                String name = nameList[i];
                if (name == null || name.isEmpty()) {
                    continue;
                }

                double x = coordList[ix];
                double y = coordList[iy];
                double z = coordList[iz];

                Atom atom = refAtoms[i];

                // A null slot gets a newly added atom; the slot in refAtoms itself is not filled.
                if (atom == null) {
                    this.cell.addAtom(new Atom(name, x, y, z));
                } else {
                    String name2 = atom.getName();
                    if (!name.equals(name2)) {
                        atom.setName(name);
                    }

                    double x2 = atom.getX();
                    double y2 = atom.getY();
                    double z2 = atom.getZ();

                    double dx = x - x2;
                    double dy = y - y2;
                    double dz = z - z2;
                    double rr = dx * dx + dy * dy + dz * dz;

                    // Tiny shifts are ignored: a shift of 0.0005 gives rr = 2.5e-7, which is below
                    // RRMIN, so the atom stays where it is.
                    if (rr > RRMIN) {
                        atom.moveTo(x, y, z);
                    }
                }
            }
        }

        return geometry;
    }

    protected abstract void setGeometryOptionToCell(Cell cell);
}
