package jalvazo.project.property.tb3;

// an SCF iteration of ThreeBodyTB: total energy, its change and the change of the charge [eV, e]
public class TB3ProjectScfStep {

    private double energy = 0.0;

    private double energyDiff = 0.0;

    private double chargeDiff = 0.0;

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

    public void setChargeDiff(double chargeDiff) {
        this.chargeDiff = chargeDiff;
    }
}
