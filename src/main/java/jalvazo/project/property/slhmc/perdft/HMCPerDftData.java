package jalvazo.project.property.slhmc.perdft;

import jalvazo.com.filoide.Filoide;
import jalvazo.project.property.slhmc.HMCAbstractData;

import java.io.IOException;

// each DFT step (a trial of HMC): step, kinetic energy, potential energies by DFT and NNP, total energies of NVT
// and NPT (eV), temperature (K), volume (Angstrom^3), density (g/cm^3), accepted (1) or not (0)
public final class HMCPerDftData extends HMCAbstractData {

    public HMCPerDftData(Filoide root) throws IOException {
        super(root);
    }

    public double getKinetic(int i) {
        return this.getValue(i, 1);
    }

    public double getDftEnergy(int i) {
        return this.getValue(i, 2);
    }

    public double getNnpEnergy(int i) {
        return this.getValue(i, 3);
    }

    public double getTotalNVT(int i) {
        return this.getValue(i, 4);
    }

    public double getTotalNPT(int i) {
        return this.getValue(i, 5);
    }

    public double getTemperature(int i) {
        return this.getValue(i, 6);
    }

    public double getVolume(int i) {
        return this.getValue(i, 7);
    }

    public double getDensity(int i) {
        return this.getValue(i, 8);
    }
}
