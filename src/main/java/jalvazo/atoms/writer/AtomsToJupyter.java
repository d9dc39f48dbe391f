/*
 * Sends a cell's structure to a Jupyter server as an extended XYZ file. uploadToJupyter derives a
 * file name from the given name, serialises the lattice and every atom, and uploads them through
 * JupyterServer at the URL from the Jupyter settings. On success it records the path for the
 * JUPYTER mode and calls the registered JupyterOpening callback. Upload failures end in an error
 * dialog instead of being thrown. The recorded paths and the callback are static, so all instances
 * share them.
 */
package jalvazo.atoms.writer;

import jalvazo.app.NLFXMain;
import jalvazo.app.jupyter.NLFXJupyterSettingDialog;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.jupyter.JupyterMode;
import jalvazo.com.jupyter.JupyterServer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

// writes a structure as extended XYZ (which ase.io.read reads) and uploads it to the Jupyter server, then opens its tab
public final class AtomsToJupyter {

    @FunctionalInterface
    public interface JupyterOpening {
        public void openJupyter(JupyterMode jupyterMode, String uploadedFilePath);
    }

    /**
     * When null, uploads still happen, but no tab is opened.
     */
    private static JupyterOpening jupyterOpening = null;

    /**
     * Written only for JUPYTER by this class. Reads and writes both lock AtomsToJupyter.class,
     * since getUploadedFilePath is static synchronized.
     */
    private static Map<JupyterMode, String> uploadedFilePaths = new EnumMap<>(JupyterMode.class);

    public static void setJupyterOpening(JupyterOpening jupyterOpening) {
        AtomsToJupyter.jupyterOpening = jupyterOpening;
    }

    // the path on the server of the structure uploaded last
    public static synchronized String getUploadedFilePath(JupyterMode jupyterMode) {
        return uploadedFilePaths.get(jupyterMode);
    }

    private Cell cell;

    public AtomsToJupyter(Cell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.cell = cell;
    }

    // the file is named after the name (a file or project name) with the extension .xyz
    public void uploadToJupyter(String name) {
        // The last extension is dropped, and any character other than a letter, digit, underscore,
        // dot or hyphen becomes "_". E.g. "my cell.cif" becomes "my_cell" and then "my_cell.xyz";
        // a null or blank name gives "atoms.xyz".
        String path = name == null ? "" : name.trim().replaceFirst("\\.[^.]*$", "").replaceAll("[^\\w.-]", "_");
        path = (path.isEmpty() ? "atoms" : path) + ".xyz";

        String url = NLFXJupyterSettingDialog.getURL(JupyterMode.JUPYTER);
        try {
            new JupyterServer(url).upload(path, this.toXYZ());
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Cannot upload " + path + " to Jupyter.");
            alert.setContentText(e.getMessage() + "\n(the URL of Jupyter: " + url + ")");
            alert.show();
            return;
        }

        synchronized (AtomsToJupyter.class) {
            uploadedFilePaths.put(JupyterMode.JUPYTER, path);
        }

        if (jupyterOpening != null) {
            jupyterOpening.openJupyter(JupyterMode.JUPYTER, path);
        }
    }

    private String toXYZ() {
        Atom[] atoms = this.cell.listAtoms(true);
        // Extended XYZ layout: the atom count, then a comment line holding the lattice and the
        // column description, then one line per atom.
        StringBuilder text = new StringBuilder().append(atoms.length).append("\nLattice=\"");
        double[][] lattice = this.cell.copyLattice();
        for (int i = 0; i < 9; i++) {
            // The nine numbers are rows a, b and c in order. Locale.ROOT keeps decimal points as
            // dots whatever the user's locale.
            text.append(String.format(Locale.ROOT, i > 0 ? " %.10f" : "%.10f", lattice[i / 3][i % 3]));
        }
        // pbc "T T T" marks the structure periodic along all three vectors. species is one string
        // column and pos is three real columns.
        text.append("\" Properties=species:S:1:pos:R:3 pbc=\"T T T\"\n");

        for (Atom atom : atoms) {
            // The label is cut at its first non-letter, so "Fe2" is written as "Fe". A label
            // starting with a non-letter becomes "X". Case is left as it is, so "fe" stays "fe".
            String symbol = atom.getName() == null ? "X" : atom.getName().trim().replaceAll("[^A-Za-z].*$", "");
            text.append(String.format(Locale.ROOT, "%-4s %18.10f %18.10f %18.10f\n", symbol.isEmpty() ? "X" : symbol,
                    atom.getX(), atom.getY(), atom.getZ()));
        }

        return text.toString();
    }
}
