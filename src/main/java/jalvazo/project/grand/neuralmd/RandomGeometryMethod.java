/*
 * Lists the ways random geometries can be created. Each constant carries a display label, which
 * toString returns instead of the constant's name.
 */
package jalvazo.project.grand.neuralmd;

public enum RandomGeometryMethod {

    ATOMIC_SHIFT("Randomly Atomic Shift"),
    MD_TRAJECTORY("Trajectory of MD (LAMMPS)"),
    METROPOLIS("Monte-Carlo (Metropolis)"),
    SLHMC("Self-Learning Hybrid MC");

    private String label;

    private RandomGeometryMethod(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
