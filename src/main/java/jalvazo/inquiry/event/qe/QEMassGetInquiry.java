/*
 * Looks up one atomic species by name in a project's geometry input and returns its mass as text,
 * e.g. 28.0855 becomes "28.0855".
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.project.qe.QEInputMode;

public class QEMassGetInquiry extends QEInputInquiry {

    private String name;

    public QEMassGetInquiry(String path, String name) {
        super(path, false, QEInputMode.Geometry);

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is null.");
        }
        this.name = name;
    }

    @Override
    protected String execute(QEInput input) {
        if (input == null) {
            return null;
        }

        QEAtomicSpecies atomicSpecies = input.getCard(QEAtomicSpecies.class);
        if (atomicSpecies == null) {
            return null;
        }

        // An unknown species name gives a negative index and so a null result.
        int index = atomicSpecies.indexOfSpecies(this.name);
        if (index < 0) {
            return null;
        }

        return Double.toString(atomicSpecies.getMass(index));
    }
}
