package jalvazo.project.property.tb3;

// an SCF iteration of ThreeBodyTB: total energy and its change [eV]
public class TB3ProjectScfStep {

    private double energy = 0.0;

    private double energyDiff = 0.0;

    public double getEnergy() {
        return this.energy;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public double getEnergyDiff() {
        return this.energyDiff;
    }

    public void setEnergyDiff(double energyDiff) {
        this.energyDiff = energyDiff;
    }

    // the change of the charge is not kept: nothing reads it
    public void setChargeDiff(double chargeDiff) {
    }
}
