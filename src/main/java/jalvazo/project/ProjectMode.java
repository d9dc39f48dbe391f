/*
 * The calculation kinds a project can have, each with a short and a long name. toString gives the
 * long name, e.g. "Neural Network Potential" for NNP, and getShortName gives "NNP".
 */
package jalvazo.project;

// the calculation kind of a project
public enum ProjectMode {

    QuantumESPRESSO("QE", "Quantum ESPRESSO"),

    LAMMPS("LAMMPS", "LAMMPS"),

    NNP("NNP", "Neural Network Potential"),

    NNMetropolis("NNM", "NN Metropolis"),

    SLHMC("SLHMC", "Self-Learning Hybrid Monte Carlo"),

    ThreeBodyTB("TB3", "ThreeBodyTB"),

    ManyQE("ManyQE", "Many Quantum ESPRESSO");

    private String shortName;

    private String longName;

    private ProjectMode(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
    }

    public String getShortName() {
        return this.shortName;
    }

    @Override
    public String toString() {
        return this.longName;
    }
}
