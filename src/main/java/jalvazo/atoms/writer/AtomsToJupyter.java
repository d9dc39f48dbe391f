package jalvazo.atoms.writer;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.jupyter.JupyterMode;

import java.util.Locale;

// hands a structure to Jupyter as Python code that makes an ase.Atoms
public final class AtomsToJupyter {

    @FunctionalInterface
    public interface JupyterOpening {
        public void openJupyter(JupyterMode jupyterMode, String jupyterScript);
    }

    private static JupyterOpening jupyterOpening = null;

    public static void setJupyterOpening(JupyterOpening jupyterOpening) {
        AtomsToJupyter.jupyterOpening = jupyterOpening;
    }

    private Cell cell;

    public AtomsToJupyter(Cell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.cell = cell;
    }

    public void uploadToJupyter(String name) {
        if (jupyterOpening != null) {
            jupyterOpening.openJupyter(JupyterMode.JUPYTER, this.toScript(name));
        }
    }

    private String toScript(String name) {
        String variable = name == null ? "" : name.trim().replaceAll("\\W", "_");
        if (variable.isEmpty() || !Character.isLetter(variable.charAt(0))) {
            variable = "atoms" + variable;
        }

        StringBuilder symbols = new StringBuilder();
        StringBuilder positions = new StringBuilder();
        for (Atom atom : this.cell.listAtoms(true)) {
            String symbol = atom.getName() == null ? "" : atom.getName().trim().replaceAll("[^A-Za-z].*$", "");
            symbols.append(symbols.length() > 0 ? ", " : "").append("'").append(symbol).append("'");
            positions.append(positions.length() > 0 ? ", " : "").append(toVector(atom.getX(), atom.getY(), atom.getZ()));
        }

        double[][] lattice = this.cell.copyLattice();
        String ls = System.lineSeparator();
        return new StringBuilder().append("from ase import Atoms").append(ls)
                .append(variable).append(" = Atoms(symbols=[").append(symbols).append("],").append(ls)
                .append("    positions=[").append(positions).append("],").append(ls)
                .append("    cell=[").append(toVector(lattice[0])).append(", ").append(toVector(lattice[1])).append(", ")
                .append(toVector(lattice[2])).append("], pbc=True)").append(ls).toString();
    }

    private static String toVector(double... values) {
        return String.format(Locale.ENGLISH, "[%.8f, %.8f, %.8f]", values[0], values[1], values[2]);
    }
}
