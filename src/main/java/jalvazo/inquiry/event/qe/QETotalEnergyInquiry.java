/*
 * Reports the last SCF total energy of a project together with its convergence flag, e.g. "1
 * -15.8" when converged or "0 -15.8" when not.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.project.property.qe.QEProjectEnergies;
import jalvazo.project.property.qe.QEProjectProperty;

public class QETotalEnergyInquiry extends QEResultInquiry {

    public QETotalEnergyInquiry(String path) {
        super(path);
    }

    @Override
    protected String execute(QEProjectProperty property) {
        if (property == null) {
            return null;
        }

        QEProjectEnergies energies = property.getScfEnergies();
        energies = energies == null ? null : energies.copyEnergies();
        if (energies == null) {
            return null;
        }

        int numEng = energies.numEnergies();
        if (numEng < 1) {
            return null;
        }

        // The last entry is the latest energy; with three energies, index 2 is read.
        double energy =  energies.getEnergy(numEng - 1);

        int iConv = energies.isConverged() ? 1 : 0;
        return new StringBuilder().append(iConv).append(" ").append(energy).toString();
    }
}
