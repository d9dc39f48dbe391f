/*
 * Copies one source input's conditions onto other inputs. copyTo takes either the whole geometry
 * or, matching species by label, the masses and pseudopotentials. It then makes each listed
 * namelist hold the source's values and copies K_POINTS and the other cards. The source is fixed
 * at construction.
 */
package jalvazo.input.qe;

import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;

// copies the conditions of an input (namelists, K_POINTS, other cards, masses and pseudopotentials) to other inputs
public class QEInputCopier {

    /**
     * Only these namelists are copied, and a namelist missing on either side is skipped.
     */
    private static final String[] NAMELISTS = { "CONTROL", "SYSTEM", "ELECTRONS", "IONS", "CELL" };

    private QEInput input;

    public QEInputCopier(QEInput input) {
        if (input == null) {
            throw new IllegalArgumentException("input is null.");
        }

        this.input = input;
    }

    // withGeometry: the lattice, atoms and species too; otherwise masses and pseudopotentials of the same species
    public void copyTo(QEInput dstInput, boolean withGeometry) {
        // Without a destination, or with the source itself as destination, there is nothing to
        // copy.
        if (dstInput == null || dstInput == this.input) {
            return;
        }

        if (withGeometry) {
            dstInput.copyGeometryFrom(this.input);
        } else {
            QEAtomicSpecies srcSpecies = this.input.getCard(QEAtomicSpecies.class);
            QEAtomicSpecies dstSpecies = dstInput.getCard(QEAtomicSpecies.class);
            // The loop is skipped when both inputs return the same species card. Labels absent
            // from the source keep their mass and pseudopotential.
            for (int i = 0; srcSpecies != dstSpecies && i < dstSpecies.numSpecies(); i++) {
                int index = srcSpecies.indexOfSpecies(dstSpecies.getLabel(i));
                if (index >= 0) {
                    dstSpecies.setMass(i, srcSpecies.getMass(index));
                    dstSpecies.setPseudoPotential(i, srcSpecies.getPseudoName(index));
                }
            }
        }

        for (String name : NAMELISTS) {
            QENamelist srcNamelist = this.input.getNamelist(name);
            QENamelist dstNamelist = dstInput.getNamelist(name);
            if (srcNamelist == null || dstNamelist == null) {
                continue;
            }
            // Values the source lacks are removed first, so the destination ends with the source's
            // names. listValues returns a copy, so removing inside this loop is allowed.
            for (QEValue value : dstNamelist.listValues()) {
                if (srcNamelist.getValue(value.getName()) == null) {
                    dstNamelist.removeValue(value);
                }
            }
            for (QEValue value : srcNamelist.listValues()) {
                // nat, ntyp and ibrav of SYSTEM, in any case, are left as the destination has
                // them.
                if (!name.equals("SYSTEM") || !value.getName().matches("(?i)nat|ntyp|ibrav")) {
                    dstNamelist.setValue(value);
                }
            }
        }

        // The destination's own K_POINTS card takes the source's content instead of being
        // replaced.
        dstInput.getCard(QEKPoints.class).copyFrom(this.input.getCard(QEKPoints.class));
        dstInput.setOtherCards(this.input.listOtherCards());
    }
}
