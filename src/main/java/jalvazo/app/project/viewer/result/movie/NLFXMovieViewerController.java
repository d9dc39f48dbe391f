/*
 * Drives a movie over a sequence of geometries shown in one shared Cell. Subclasses supply the
 * frame count and apply a chosen frame to the cell through updateGeometry, and every navigation
 * method ends in showGeometry(int). After a frame is applied, showGeometry compares the cell's
 * atom count with two thresholds and switches atom reduction and bond resolving off, or back on,
 * using two flags to remember which of these it switched itself. It then refreshes the movie bar
 * and notifies the optional listener, while reload puts the bar on the viewer pane and redraws the
 * current frame.
 */
package jalvazo.app.project.viewer.result.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultViewerController;
import jalvazo.atoms.model.Cell;
import jalvazo.com.consts.ConstantAtoms;
import jalvazo.project.property.ReadOnlyGeometry;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.Node;

public abstract class NLFXMovieViewerController<G> extends NLFXResultViewerController {

    /**
     * Both thresholds are two fifths of the shared limits, using integer division: a limit of 1000
     * gives 400, and a limit of 1001 also gives 400.
     */
    private static final int MAX_ATOMS_TO_RESOLVE_ATOMS = ConstantAtoms.MAX_NUM_ATOMS_TO_RESOLVE_ATOMS * 2 / 5;

    private static final int MAX_ATOMS_TO_RESOLVE_BONDS = ConstantAtoms.MAX_NUM_ATOMS_TO_RESOLVE_BONDS * 2 / 5;

    protected Cell cell;

    protected int currentIndex;

    /**
     * True only while this controller itself started atom reduction, so it ends reduction only
     * when it was the one that started it, not when reduction was already on.
     */
    private boolean hasAtomsReduced;

    /**
     * True only while this controller itself stopped bond resolving, so bonds are restarted only
     * after a stop made here.
     */
    private boolean hasBondsRemoved;

    private NLFXMovieBar movieBar;

    private GeometryShown<G> onGeometryShown;

    protected NLFXMovieViewerController(NLFXProjectController projectController, Cell cell) {
        super(projectController);

        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.cell = cell;
        this.currentIndex = 0;
        this.hasAtomsReduced = false;
        this.hasBondsRemoved = false;

        try {
            // Without a project controller there is no movie bar, and a failure to build the bar
            // also leaves it null; the viewer then works without a bar.
            this.movieBar = this.projectController == null ? null : new NLFXMovieBar(this.projectController, this);
        } catch (IOException e) {
            this.movieBar = null;
            e.printStackTrace();
        }

        this.onGeometryShown = null;
    }

    public final void initialize(URL location, ResourceBundle resources) {
        // dummy
    }

    @Override
    public final void reload() {
        if (this.projectController != null) {
            Node movieBarNode = this.movieBar == null ? null : this.movieBar.getNode();
            // The pane is cleared only when a bar node exists, so the existing stack stays when
            // there is no bar.
            if (movieBarNode != null) {
                this.projectController.clearStackedsOnViewerPane();
                this.projectController.stackOnViewerPane(movieBarNode);
            }
        }

        this.showCurrentGeometry();
    }

    public final void setOnGeometryShown(GeometryShown<G> onGeometryShown) {
        this.onGeometryShown = onGeometryShown;
    }

    public abstract int numGeometries();

    public abstract G getGeometry();

    public abstract ReadOnlyGeometry getReadOnlyGeometry(int iGeom);

    protected abstract void freezeGeometries();

    protected abstract void thawGeometries();

    protected abstract G updateGeometry(int iGeom);

    public final boolean showGeometry(int iGeom) {
        // Asking for the frame already shown reports success without re-applying it;
        // showCurrentGeometry passes -1 so that this check is skipped, because currentIndex is
        // never negative.
        if (iGeom == this.currentIndex) {
            return true;
        }

        int targetIndex = iGeom;
        // Any negative index re-applies the current frame.
        if (targetIndex < 0) {
            targetIndex = this.currentIndex;
        }

        if (targetIndex >= 0 && this.numGeometries() > targetIndex) {
            G geometry = this.updateGeometry(targetIndex);
            // A null from the subclass means the frame could not be applied, and currentIndex is
            // left unchanged.
            if (geometry == null) {
                return false;
            }
            this.currentIndex = targetIndex;

            int numAtoms = this.cell.numAtoms(true);

            // These flags read the cell's current state; resolving atoms means the cell is not
            // reducing them.
            boolean atomsResolving = !this.cell.isReducingAtoms();
            boolean bondsResolving = this.cell.isResolvingBonds();

            // At or above the threshold, reduction is started only if it was off; below it,
            // reduction is ended only if this controller had started it.
            if (numAtoms >= MAX_ATOMS_TO_RESOLVE_ATOMS) {
                if (atomsResolving) {
                    atomsResolving = false;
                    this.hasAtomsReduced = true;
                    this.cell.startReducingAtoms(true);
                }
            } else {
                if (this.hasAtomsReduced) {
                    atomsResolving = true;
                    this.hasAtomsReduced = false;
                    this.cell.endReducingAtoms();
                }
            }

            // The same switching as for atoms, using the bond threshold and the hasBondsRemoved
            // flag.
            if (numAtoms >= MAX_ATOMS_TO_RESOLVE_BONDS) {
                if (bondsResolving) {
                    bondsResolving = false;
                    this.hasBondsRemoved = true;
                    this.cell.stopResolvingBonds(true);
                }
            } else {
                if (this.hasBondsRemoved) {
                    bondsResolving = true;
                    this.hasBondsRemoved = false;
                    this.cell.restartResolvingBonds();
                }
            }

            // The flags passed here reflect the state after any switch made above.
            this.updateMovieBar(numAtoms, atomsResolving, bondsResolving);

            if (this.onGeometryShown != null) {
                this.onGeometryShown.onGeometryShown(this.currentIndex, this.numGeometries(), geometry);
            }

            return true;
        }

        return false;
    }

    public final boolean showGeometry(double rate) {
        int numGeoms = this.numGeometries();

        if (numGeoms < 1) {
            return false;
        } else if (numGeoms == 1) {
            return this.showGeometry(0);
        }

        // Maps a rate in 0..1 onto frame indexes by rounding: with 5 frames, rate 0.6 gives 2.4,
        // which rounds to 2. Math.rint already returns a whole number, so adding 0.1 does not
        // change the truncated result. Negative results re-show the current frame, and results
        // past the end return false.
        double value = rate * (numGeoms - 1);
        int index = (int) (Math.rint(value) + 0.1);

        return this.showGeometry(index);
    }

    public final boolean showCurrentGeometry() {
        return this.showGeometry(-1);
    }

    public final boolean showNextGeometry() {
        return this.showNextGeometry(1);
    }

    public final boolean showNextGeometry(int iNext) {
        int numGeoms = this.numGeometries();

        if (numGeoms < 1) {
            return false;
        }

        // The step is clamped to the last frame: at index 3 of 5 frames with a step of 2, index 4
        // is shown.
        return this.showGeometry(Math.min(numGeoms - 1, this.currentIndex + iNext));
    }

    public final boolean showPreviousGeometry() {
        return this.showPreviousGeometry(1);
    }

    public final boolean showPreviousGeometry(int iPrev) {
        // The step is clamped at 0; when already at 0, the early return in showGeometry reports
        // success.
        return this.showGeometry(Math.max(0, this.currentIndex - iPrev));
    }

    public final boolean showFirstGeometry() {
        return this.showGeometry(0);
    }

    public final boolean showLastGeometry() {
        int numGeoms = this.numGeometries();

        if (numGeoms < 1) {
            return false;
        }

        return this.showGeometry(numGeoms - 1);
    }

    private void updateMovieBar(int numAtoms, boolean atomsResolving, boolean bondsResolving) {
        int numGeoms = this.numGeometries();

        NLFXMovieBarController movieBarController = this.movieBar == null ? null : this.movieBar.getController();
        // With no frames the bar is left unchanged.
        if (movieBarController != null && numGeoms > 0) {
            movieBarController.disablePreviousButtons(this.currentIndex <= 0);
            movieBarController.disableNextButtons(this.currentIndex >= numGeoms - 1);

            // A single frame puts the slider in the middle; otherwise the slider value is
            // index/(count-1), so index 2 of 5 frames gives 0.5, the inverse of
            // showGeometry(double).
            double rate = 0.5;
            if (numGeoms > 1) {
                rate = ((double) this.currentIndex) / (numGeoms - 1);
            }
            movieBarController.setSliderValue(rate);

            movieBarController.setCondition(numAtoms, atomsResolving, bondsResolving);
        }
    }
}
