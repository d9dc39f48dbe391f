/*
 * Builds the input text for one Metropolis run from a cell. The constructor fills the namelist
 * with default settings and takes the lattice from cell.copyLattice() and the atoms from
 * cell.listAtoms(true). toString writes the namelist, then one row per lattice vector, then one
 * line per atom.
 */
package jalvazo.input.nnm;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;

import java.util.Locale;

// the input of the Metropolis walk of sannp (--metro): the namelist &NNM of its settings, then the structure
// (CELL_PARAMETERS and ATOMIC_POSITIONS in angstrom); toString() is the input file
public final class NNMInput {

    private static final String NAMELIST = "NNM";

    /**
     * Default settings, each given as a name followed by its value as text; the constructor sets
     * them in &NNM.
     */
    private static final String[][] DEFAULTS = {
            { "temperature", "300.0" }, { "numSteps", "100" }, { "maxDisplace", "0.1" }, { "movieStep", "10" }, { "seed", "1" } };

    private QENamelist namelist;

    private double[][] lattice;

    private Atom[] atoms;

    public NNMInput(Cell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.namelist = new QENamelist(NAMELIST);
        for (String[] value : DEFAULTS) {
            this.namelist.setValue(QEValueBase.getInstance(value[0], value[1]));
        }

        this.lattice = cell.copyLattice();
        this.atoms = cell.listAtoms(true);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.namelist.toString());
        builder.append(System.lineSeparator()).append("CELL_PARAMETERS angstrom").append(System.lineSeparator());
        for (double[] vector : this.lattice) {
            // Locale.ROOT keeps '.' as the decimal mark whatever the system locale; each number is
            // 14 wide with 8 decimals, so 5.43 is written as "    5.43000000".
            builder.append(String.format(Locale.ROOT, "  %14.8f %14.8f %14.8f", vector[0], vector[1], vector[2]))
                    .append(System.lineSeparator());
        }

        builder.append("ATOMIC_POSITIONS angstrom").append(System.lineSeparator());
        for (Atom atom : this.atoms) {
            // %-4s pads the atom name on the right to 4 characters, so the coordinates line up in
            // columns.
            builder.append(String.format(Locale.ROOT, "  %-4s %14.8f %14.8f %14.8f", atom.getName(), atom.getX(), atom.getY(),
                    atom.getZ())).append(System.lineSeparator());
        }
        return builder.toString();
    }
}
