/*
 * An immutable value for one thermo row, built by LMProjectThermoList. The energies stay in
 * whatever units the log used.
 */
package jalvazo.project.property.lammps;

// one line of the thermo output of LAMMPS (a value not printed is NaN)
public class LMProjectThermo {

    /**
     * The step comes from a double cast to int, so it is truncated toward zero.
     */
    private int step;

    private double potEng;

    private double kinEng;

    private double totEng;

    private double enthalpy;

    public LMProjectThermo(int step, double potEng, double kinEng, double totEng, double enthalpy) {
        this.step = step;
        this.potEng = potEng;
        this.kinEng = kinEng;
        this.totEng = totEng;
        this.enthalpy = enthalpy;
    }

    public int getStep() {
        return this.step;
    }

    public double getPotEng() {
        return this.potEng;
    }

    public double getKinEng() {
        return this.kinEng;
    }

    public double getTotEng() {
        return this.totEng;
    }

    public double getEnthalpy() {
        return this.enthalpy;
    }
}
