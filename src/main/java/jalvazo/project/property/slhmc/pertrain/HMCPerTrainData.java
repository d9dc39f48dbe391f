package jalvazo.project.property.slhmc.pertrain;

import jalvazo.com.filoide.Filoide;
import jalvazo.project.property.slhmc.HMCAbstractData;

import java.io.IOException;

// each training of the NNP: its number, the accepted ratio and the mean absolute error of energy (meV/atom)
// of the DFT steps before it, the time step of NNP-MD (fs), volume (Angstrom^3) and density (g/cm^3)
public final class HMCPerTrainData extends HMCAbstractData {

    public HMCPerTrainData(Filoide root) throws IOException {
        super(root);
    }

    public double getAccepted(int i) {
        return this.getValue(i, 1);
    }

    public double getMaeEnergy(int i) {
        return this.getValue(i, 2);
    }

    public double getTimeStep(int i) {
        return this.getValue(i, 3);
    }

    public double getVolume(int i) {
        return this.getValue(i, 4);
    }

    public double getDensity(int i) {
        return this.getValue(i, 5);
    }
}
