/*
 * Reads the k-point setting of a project's SCF input and returns it as six space-separated
 * integers: three grid counts, then three offsets.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.project.qe.QEInputMode;

public class QEKPointsGetInquiry extends QEInputInquiry {

    public QEKPointsGetInquiry(String path) {
        super(path, false, QEInputMode.SCF);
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

        // A gamma-point setting is reported in the same six-number form, as a 1x1x1 grid with no
        // offset, matching what QEKPointsSetInquiry treats as gamma.
        if (kPoints.isGamma()) {
            return "1 1 1 0 0 0";

        } else if (kPoints.isAutomatic()) {
            int[] kGrid = kPoints.getKGrid();
            if (kGrid == null || kGrid.length < 3) {
                return null;
            }

            int[] kOffset = kPoints.getKOffset();
            if (kOffset == null || kOffset.length < 3) {
                return null;
            }

            // For example, grid {4,4,4} with offset {1,1,1} gives "4 4 4 1 1 1".
            return new StringBuilder()
                .append(kGrid[0]).append(" ").append(kGrid[1]).append(" ").append(kGrid[2]).append(" ")
                .append(kOffset[0]).append(" ").append(kOffset[1]).append(" ").append(kOffset[2]).toString();

        } else {
            // Other k-point kinds have no six-number form, so null is returned.
            return null;
        }
    }
}
