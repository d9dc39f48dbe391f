/*
 * Writes a k-point grid and offset into a project's SCF input, with the project opened for
 * modification, and chooses the gamma or automatic kind from those values.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.project.qe.QEInputMode;

public class QEKPointsSetInquiry extends QEInputInquiry {

    private int[] kGrid;
    private int[] kOffset;

    /**
     * Both arrays need at least three entries; only indexes 0 to 2 are checked when choosing the
     * kind.
     */
    public QEKPointsSetInquiry(String path, int[] kGrid, int[] kOffset) {
        super(path, true, QEInputMode.SCF);

        if (kGrid == null || kGrid.length < 3) {
            throw new IllegalArgumentException("kGrid is incorrect.");
        }

        if (kOffset == null || kOffset.length < 3) {
            throw new IllegalArgumentException("kOffset is incorrect.");
        }

        this.kGrid = kGrid;
        this.kOffset = kOffset;
    }

    @Override
    protected String execute(QEInput input) {
        if (input == null) {
            return null;
        }

        QEKPoints kPoints = input.getCard(QEKPoints.class);
        if (kPoints == null) {
            return null;
        }

        // Grid and offset are stored before the kind is chosen, so both branches keep them.
        kPoints.setKGrid(kGrid);
        kPoints.setKOffset(kOffset);

        // Only grid 1 1 1 with offset 0 0 0 becomes gamma; grid 1 1 1 with offset 0 0 1 stays
        // automatic.
        if (this.kGrid[0] == 1 && this.kGrid[1] == 1 && this.kGrid[2] == 1
                && this.kOffset[0] == 0 && this.kOffset[1] == 0 && this.kOffset[2] == 0) {
            kPoints.setGamma();

        } else {
            kPoints.setAutomatic();
        }

        // Null here makes the base inquiry reply with the project path.
        return null;
    }
}
