/*
 * Assigns a pseudopotential to one named atomic species in a project's geometry input, with the
 * project opened for modification.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.project.qe.QEInputMode;

public class QEPseudoSetInquiry extends QEInputInquiry {

    private String name;
    private String pseudo;

    /**
     * Both the species name and the pseudopotential must be non-empty, or construction fails.
     */
    public QEPseudoSetInquiry(String path, String name, String pseudo) {
        super(path, true, QEInputMode.Geometry);

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("name is null.");
        }

        if (pseudo == null || pseudo.isEmpty()) {
            throw new IllegalArgumentException("pseudo is null.");
        }

        this.name = name;
        this.pseudo = pseudo;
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

        // An unknown species leaves the input unchanged and returns null, just like a successful
        // set.
        int index = atomicSpecies.indexOfSpecies(this.name);
        if (index < 0) {
            return null;
        }

        // The reply is null in every case, so the caller receives the project path.
        atomicSpecies.setPseudoPotential(index, this.pseudo);

        return null;
    }
}
