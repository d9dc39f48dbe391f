/*
 * Turns a QE-style input into a Julia script and writes it into the project folder. getJuliaScript
 * lists the atoms of the input's cell and converts each position to fractional coordinates with
 * toFractional. It reads the k grid and the namelist values, falling back to defaults through real
 * and integer. It then calls relax_structure for OPTIMIZ and scf_energy for every other type, and
 * adds a dos or band plot for DOS and BAND. writeJuliaScript names the file by the type's file
 * key; it returns null when there are no atoms, the cell has zero volume, the project has no
 * folder or writing fails.
 */
package jalvazo.run.tb3.julia;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.tb3.type.TB3RunningType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

// the Julia script of a step of a ThreeBodyTB job: the crystal of the input (makecrys), then scf_energy, relax_structure,
// dos or plot_bandstr with the values of the input; the tight-binding crystal goes into PREFIX.xml, plots into PNG files.
public class TB3JuliaWriter {

    private TB3Project project;

    private TB3RunningType tb3Type;

    /**
     * Both arguments are required, since writeJuliaScript uses the project's folder and the type's
     * file key.
     */
    public TB3JuliaWriter(TB3Project project, TB3RunningType tb3Type) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (tb3Type == null) {
            throw new IllegalArgumentException("tb3Type is null.");
        }

        this.project = project;
        this.tb3Type = tb3Type;
    }

    /**
     * gives null when the namelist or the value is absent, which makes real and integer use their
     * defaults.
     */
    private static QEValue getValue(QEInput input, String namelist, String name) {
        QENamelist list = input.getNamelist(namelist);
        return list == null ? null : list.getValue(name);
    }

    private static String real(QEInput input, String namelist, String name, double defValue) {
        QEValue value = getValue(input, namelist, name);
        // Locale.ROOT keeps a dot as the decimal sign in the Julia text whatever the default
        // locale is; e.g. the default 0.01 becomes "1.000000e-02".
        return String.format(Locale.ROOT, "%.6e", value == null ? defValue : value.getRealValue());
    }

    private static int integer(QEInput input, String namelist, String name, int defValue) {
        QEValue value = getValue(input, namelist, name);
        return value == null ? defValue : value.getIntegerValue();
    }

    private static String row(double[] values) {
        // one lattice vector or fractional position, written as a Julia matrix row.
        return String.format(Locale.ROOT, "%16.10f %16.10f %16.10f", values[0], values[1], values[2]);
    }

    // the fractional coordinates of a Cartesian position in the lattice
    private static double[] toFractional(double[][] a, double[] r) {
        // the triple product of the lattice rows, i.e. the signed cell volume.
        double det = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        double[] f = new double[3];
        for (int i = 0; i < 3; i++) {
            // the rows are copied so that replacing row i leaves the lattice itself untouched.
            double[][] m = { a[0].clone(), a[1].clone(), a[2].clone() };
            // e.g. a cubic lattice of side 2 and r=(1,0,0) give det=8, and the matrix with row 0
            // replaced has determinant 4, so f[0]=0.5.
            m[i] = r.clone();
            // r = f1 a1 + f2 a2 + f3 a3: Cramer's rule on the rows
            f[i] = (m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                    + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])) / det;
        }
        return f;
    }

    // the text of the script for the input
    private String getJuliaScript(QEInput input) {
        Atom[] atoms = null;
        try {
            // a zero-volume cell is caught here and leaves atoms null, so no script is made.
            atoms = input == null ? null : input.toCell().listAtoms(true);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
        }
        if (atoms == null || atoms.length < 1) {
            return null;
        }

        // its rows are the lattice vectors, given to makecrys in Angstrom as the script states.
        double[][] lattice = input.getLattice();
        StringBuilder script = new StringBuilder();
        script.append("# ThreeBodyTB: ").append(this.tb3Type).append("\n");
        script.append("using ThreeBodyTB\nusing Plots\n\n");
        script.append("A = [").append(row(lattice[0])).append(" ;\n     ").append(row(lattice[1])).append(" ;\n     ")
                .append(row(lattice[2])).append(" ]\n\n");
        // the type names are gathered in the same loop and order as the coordinates, so row i of
        // coords matches entry i of types.
        StringBuilder types = new StringBuilder();
        script.append("coords = [");
        for (int i = 0; i < atoms.length; i++) {
            double[] position = { atoms[i].getX(), atoms[i].getY(), atoms[i].getZ() };
            script.append(i > 0 ? " ;\n          " : "").append(row(toFractional(lattice, position)));
            types.append(i > 0 ? ", " : "").append('"').append(atoms[i].getName()).append('"');
        }
        script.append(" ]\n\ntypes = [").append(types).append("]\n\n");
        script.append("c = makecrys(A, coords, types, units=\"Angstrom\")\nprintln(c)\n\n");

        int[] grid = input.getCard(QEKPoints.class).getKGrid();
        // one option string serves both calls; e.g. an input without degauss gives
        // smearing=1.000000e-02.
        String options = "grid=[" + grid[0] + ", " + grid[1] + ", " + grid[2] + "]"
                + ", smearing=" + real(input, "SYSTEM", "degauss", 0.01)
                + ", nspin=" + integer(input, "SYSTEM", "nspin", 1)
                + ", conv_thr=" + real(input, "ELECTRONS", "conv_thr", 2.0e-5)
                + ", iters=" + integer(input, "ELECTRONS", "electron_maxstep", 100)
                + ", mix=" + real(input, "ELECTRONS", "mixing_beta", 0.5);
        String xmlName = TB3Project.getPrefixedName(".xml");

        if (this.tb3Type == TB3RunningType.OPTIMIZ) {
            QEValue calculation = getValue(input, "CONTROL", "calculation");
            // with no calculation value the relaxation is "vc-relax"; otherwise the input's string
            // is passed through unchanged.
            String mode = calculation == null ? "vc-relax" : calculation.getCharacterValue();
            script.append("cfinal, tbc, energy, force, stress = relax_structure(c, mode=\"").append(mode).append("\", ")
                    .append("nsteps=").append(integer(input, "CONTROL", "nstep", 50))
                    .append(", energy_tol=").append(real(input, "CONTROL", "etot_conv_thr", 1.0e-3))
                    .append(", force_tol=").append(real(input, "CONTROL", "forc_conv_thr", 2.0e-3))
                    .append(", ").append(options).append(")\n");
            script.append("println(cfinal)\n");
        } else {
            // SCF, DOS and BAND all start from scf_energy, which gives the tbc that the plots
            // below need.
            script.append("energy, tbc, flag = scf_energy(c, ").append(options).append(")\n");
        }
        // tbc from either call is saved under the prefixed XML name.
        script.append("ThreeBodyTB.TB.write_tb_crys(\"").append(xmlName).append("\", tbc)\n");

        if (this.tb3Type == TB3RunningType.DOS) {
            // the DOS uses the same k grid as the SCF.
            script.append("\ndos(tbc, grid=[").append(grid[0]).append(", ").append(grid[1]).append(", ").append(grid[2])
                    .append("], do_display=true)\nsavefig(\"").append(TB3Project.getPrefixedName(".dos.png")).append("\")\n");
        } else if (this.tb3Type == TB3RunningType.BAND) {
            script.append("\nplot_bandstr(tbc, do_display=true)\nsavefig(\"").append(TB3Project.getPrefixedName(".band.png"))
                    .append("\")\n");
        }

        return script.toString();
    }

    // writes the script into the project folder; null if it cannot
    public File writeJuliaScript(QEInput input) {
        String script = this.getJuliaScript(input);
        File directory = this.project.getDirectory();
        // no script or no folder means nothing is written.
        if (script == null || directory == null) {
            return null;
        }

        File file = new File(directory, this.project.getJuliaFileName(this.tb3Type.getFileKey()));
        try {
            // an existing script of the same name is overwritten.
            Files.writeString(file.toPath(), script, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}
