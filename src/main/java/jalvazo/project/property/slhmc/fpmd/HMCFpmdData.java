package jalvazo.project.property.slhmc.fpmd;

import jalvazo.com.filoide.Filoide;
import jalvazo.project.property.slhmc.HMCAbstractData;

import java.io.IOException;

// each step of the first-principles MD: step, kinetic, potential and total energies (eV), temperature (K)
public final class HMCFpmdData extends HMCAbstractData {

    public HMCFpmdData(Filoide root) throws IOException {
        super(root);
    }

    public double getKinetic(int i) {
        return this.getValue(i, 1);
    }

    public double getPotential(int i) {
        return this.getValue(i, 2);
    }

    public double getTotal(int i) {
        return this.getValue(i, 3);
    }

    public double getTemperature(int i) {
        return this.getValue(i, 4);
    }
}
