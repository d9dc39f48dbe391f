/*
 * Sets the mass of one named atomic species in a project's geometry input. The inquiry is built to
 * modify the project, so the base shows the project before the edit.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.project.qe.QEInputMode;

public class QEMassSetInquiry extends QEInputInquiry {

    private String name;
    private double mass;

    /**
     * The mass is stored unchecked; any double, including zero or a negative value, is passed on
     * to setMass.
     */
    public QEMassSetInquiry(String path, String name, double mass) {
        super(path, true, QEInputMode.Geometry);

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is null.");
        }
        this.name = name;
        this.mass = mass;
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

        int index = atomicSpecies.indexOfSpecies(this.name);
        if (index < 0) {
            return null;
        }

        // Null is returned after a change just as after a miss, so the reply is the project path
        // in either case.
        atomicSpecies.setMass(index, this.mass);

        return null;
    }
}
