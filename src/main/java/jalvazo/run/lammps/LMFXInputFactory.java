/*
 * Builds the input of a LAMMPS run from a copy of the project's input. The copy's read_data is
 * pointed at the temporary data file. When server folders have been set, the driver and model
 * paths of the oc20, m3gnet and chgnet pair styles are rewritten to their places on the server.
 * The project's cell is then turned into a triclinic LAMMPS data file, both texts get LF line ends
 * for a Linux server, and both are written into the project folder; any failure yields null. The
 * setters only take effect when they are called before createInput runs.
 */
package jalvazo.run.lammps;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.gnn.CHGNetModelType;
import jalvazo.input.lammps.gnn.M3GNetModelType;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.FXInputFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// makes the input of a LAMMPS run from the project, and writes it with the data file (the geometry) into the project
// folder; for a server, the folders of the drivers and models of GNN potentials are put as they are there
public class LMFXInputFactory extends FXInputFactory<LMProject, LMInput> {

    // standard atomic weights of H..Rn
    private static final double[] MASSES = { 1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
            22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078, 44.956, 47.867, 50.942, 51.996,
            54.938, 55.845, 58.933, 58.693, 63.546, 65.38, 69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62,
            88.906, 91.224, 92.906, 95.95, 97.0, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71, 121.76, 127.60,
            126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24, 145.0, 150.36, 151.96, 157.25, 158.93, 162.50,
            164.93, 167.26, 168.93, 173.05, 174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
            204.38, 207.2, 208.98, 209.0, 210.0, 222.0 };

    /**
     * When true, createInput turns both CRLF and lone CR into LF in the input and data texts.
     */
    private boolean linuxServer;

    /**
     * When null, driver paths stay exactly as they are in the project's input.
     */
    private String binDirectory;

    /**
     * Server folder of uploaded M3GNet models; when null, model paths are left unchanged.
     */
    private String m3gnetDirectory;

    /**
     * Server folder of uploaded CHGNet models; when null, model paths are left unchanged.
     */
    private String chgnetDirectory;

    public LMFXInputFactory() {
        super();

        this.linuxServer = false;
        this.binDirectory = null;
        this.m3gnetDirectory = null;
        this.chgnetDirectory = null;
    }

    public boolean isLinuxServer() {
        return this.linuxServer;
    }

    // files are written with Unix line ends
    public void setLinuxServer(boolean linuxServer) {
        this.linuxServer = linuxServer;
    }

    // the drivers of GNN potentials (oc20driver, m3gnet, chgnet) are unpacked in the bin folder of the server
    public void setBinDirectory(SSHServer sshServer) {
        // A null server resets the path, which turns driver rewriting off.
        this.binDirectory = sshServer == null ? null : sshServer.getPathOnServer("bin");
    }

    // imported models are uploaded into the additional directory under the server's work folder
    public void setM3GNetDirectory(SSHServer sshServer) {
        this.m3gnetDirectory = sshServer == null ? null : sshServer.getPathOnServer(getAdditionalPath(M3GNetModelType.nameOfAdditionalDirectory()));
    }

    public void setCHGNetDirectory(SSHServer sshServer) {
        this.chgnetDirectory = sshServer == null ? null : sshServer.getPathOnServer(getAdditionalPath(CHGNetModelType.nameOfAdditionalDirectory()));
    }

    private static String getAdditionalPath(String dirName) {
        // The parts are joined with "/" whatever the local separator is, because the path is used
        // on the server.
        return Environments.getFilePaths().getProjectsName() + "/" + Environments.getFilePaths().getSystemName() + "/" + dirName;
    }

    @Override
    protected LMInput createInput(LMProject project) {
        File directory = project == null ? null : project.getDirectory();
        LMInput projectInput = project == null ? null : project.getInput();
        if (directory == null || projectInput == null) {
            return null;
        }

        // The edits go to a copy, so the project's own input keeps its read_data value and its
        // local paths.
        LMInput input = projectInput.copy();
        String datName = project.getTemporaryDatFileName();
        // Without a read_data command the data file is still written, but the input does not refer
        // to it.
        int index = input.indexOfCommand("read_data");
        if (index > -1) {
            input.getCommand(index).setValues(datName);
        }

        // Runs before toString so that the written text already contains the rewritten paths.
        this.resolveServerPaths(input);

        String inpText = input.toString();
        // Null comes back for a missing or empty cell or a singular lattice, and then nothing is
        // written.
        String datText = this.toDataText(project.getCell());
        if (datText == null) {
            return null;
        }

        if (this.linuxServer) {
            // CRLF is replaced first; replacing lone CR first would turn each CRLF into two line
            // ends.
            inpText = inpText.replace("\r\n", "\n").replace("\r", "\n");
            datText = datText.replace("\r\n", "\n").replace("\r", "\n");
        }

        try {
            Files.writeString(new File(directory, project.getTemporaryInpFileName()).toPath(), inpText, StandardCharsets.UTF_8);
            Files.writeString(new File(directory, datName).toPath(), datText, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // When the data file fails after the input file was written, the input file stays on
            // disk.
            return null;
        }

        return input;
    }

    private void resolveServerPaths(LMInput input) {
        int index = input.indexOfCommand("pair_style");
        LMCommand pairStyle = input.getCommand(index);
        String[] styleValues = pairStyle == null ? new String[0] : pairStyle.getValues();
        // The style is the first value with everything from "/" on removed, so "m3gnet/gpu"
        // becomes "m3gnet"; a missing pair_style gives an empty style, and nothing is then
        // rewritten.
        String style = styleValues.length < 1 ? "" : styleValues[0].replaceAll("/.*$", "");

        // oc20 maps to the driver oc20driver, and m3gnet and chgnet keep their own names; any
        // other style gets no driver.
        String driverName = "oc20".equals(style) ? "oc20driver" : ("m3gnet".equals(style) || "chgnet".equals(style) ? style : null);
        if (driverName != null && this.binDirectory != null && styleValues.length > 1) {
            // The second value of pair_style is replaced by the driver's path in the server's bin
            // folder.
            styleValues[1] = this.binDirectory + "/" + driverName;
            pairStyle.setValues(styleValues);
        }

        String modelDirectory = "m3gnet".equals(style) ? this.m3gnetDirectory : ("chgnet".equals(style) ? this.chgnetDirectory : null);
        LMCommand pairCoeff = input.getCommand(input.indexOfCommand("pair_coeff"));
        String[] coeffValues = pairCoeff == null ? new String[0] : pairCoeff.getValues();
        // Picks which value holds the model path: for chgnet it is the fourth value, and only when
        // the third is "path" (e.g. "* * path /x/model Si" gives 3); for other styles it is the
        // third value.
        int pathIndex = "chgnet".equals(style) ? ("path".equals(coeffValues.length > 2 ? coeffValues[2] : null) ? 3 : -1) : 2;
        // Only a value naming an existing local file is rewritten, and just its file name is kept
        // under the server folder; a built-in model name that is not a file stays as it is.
        if (modelDirectory != null && pathIndex > -1 && pathIndex < coeffValues.length && new File(coeffValues[pathIndex]).exists()) {
            coeffValues[pathIndex] = modelDirectory + "/" + new File(coeffValues[pathIndex]).getName();
            pairCoeff.setValues(coeffValues);
        }
    }

    // the data file of LAMMPS: the cell as a (triclinic) box with a along x and b in the xy plane, atom types by element
    private String toDataText(Cell cell) {
        double[][] lattice = cell == null ? null : cell.copyLattice();
        Atom[] atoms = cell == null ? null : cell.listAtoms(true);
        if (lattice == null || atoms == null || atoms.length < 1) {
            return null;
        }

        double[] a = lattice[0];
        double[] b = lattice[1];
        double[] c = lattice[2];
        // Follows the LAMMPS triclinic rule: lx=|a|, xy=a·b/lx, ly=√(|b|²−xy²), xz=a·c/lx,
        // yz=(b·c−xy·xz)/ly, lz=√(|c|²−xz²−yz²). A cubic cell with edge 4 gives lx=ly=lz=4 and all
        // tilts 0.
        double lx = norm(a);
        double xy = dot(a, b) / lx;
        // Math.max keeps a tiny negative left by rounding from turning into NaN.
        double ly = Math.sqrt(Math.max(0.0, dot(b, b) - xy * xy));
        double xz = dot(a, c) / lx;
        double yz = (dot(b, c) - xy * xz) / ly;
        double lz = Math.sqrt(Math.max(0.0, dot(c, c) - xz * xz - yz * yz));
        double[][] box = { { lx, 0.0, 0.0 }, { xy, ly, 0.0 }, { xz, yz, lz } };
        // A lattice that is (nearly) singular has no fractional coordinates, so no data file is
        // produced.
        double[][] inverse = inverse(lattice);
        if (inverse == null) {
            return null;
        }

        // Types are numbered in order of first appearance. An atom whose atomic number gives no
        // element name is grouped by its own name.
        List<String> elements = new ArrayList<>();
        for (Atom atom : atoms) {
            String element = ElementUtil.toElementName(atom.getAtomNum());
            element = element == null ? atom.getName() : element;
            if (!elements.contains(element)) {
                elements.add(element);
            }
        }

        StringBuilder text = new StringBuilder("LAMMPS data file: " + String.join(" ", elements) + "\n\n");
        text.append(atoms.length).append(" atoms\n").append(elements.size()).append(" atom types\n\n");
        text.append(String.format(Locale.ROOT, "0.0 %.10f xlo xhi\n0.0 %.10f ylo yhi\n0.0 %.10f zlo zhi\n", lx, ly, lz));
        text.append(String.format(Locale.ROOT, "%.10f %.10f %.10f xy xz yz\n\nMasses\n\n", xy, xz, yz));
        for (int i = 0; i < elements.size(); i++) {
            int atomNum = ElementUtil.toAtomNum(elements.get(i));
            // The mass comes from the table by atomic number, e.g. Si (14) gives
            // MASSES[13]=28.085; an unknown element gets 1.0.
            double mass = atomNum > 0 && atomNum <= MASSES.length ? MASSES[atomNum - 1] : 1.0;
            text.append(String.format(Locale.ROOT, "%d %.4f # %s\n", i + 1, mass, elements.get(i)));
        }

        text.append("\nAtoms # atomic\n\n");
        for (int i = 0; i < atoms.length; i++) {
            double[] r = { atoms[i].getX(), atoms[i].getY(), atoms[i].getZ() };
            double[] f = new double[3];
            for (int j = 0; j < 3; j++) {
                // The Cartesian row vector times the inverse gives fractional coordinates.
                f[j] = r[0] * inverse[0][j] + r[1] * inverse[1][j] + r[2] * inverse[2][j];
                // Wraps each coordinate into [0,1): −0.25 becomes 0.75 and 1.0 becomes 0.0, so
                // every atom lies inside the box.
                f[j] = f[j] - Math.floor(f[j]);
            }

            String element = ElementUtil.toElementName(atoms[i].getAtomNum());
            // The type is the 1-based position in the element list, matched by the same name rule
            // used when the list was built.
            int type = elements.indexOf(element == null ? atoms[i].getName() : element) + 1;
            // Rebuilds Cartesian coordinates in the rotated box as f times the box rows. The box
            // is lower triangular, so y has no f[0] term and z depends on f[2] alone.
            double x = f[0] * box[0][0] + f[1] * box[1][0] + f[2] * box[2][0];
            double y = f[1] * box[1][1] + f[2] * box[2][1];
            double z = f[2] * box[2][2];
            text.append(String.format(Locale.ROOT, "%d %d %.10f %.10f %.10f\n", i + 1, type, x, y, z));
        }

        return text.toString();
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    private static double norm(double[] u) {
        return Math.sqrt(dot(u, u));
    }

    // the inverse of the lattice (rows are vectors): fractional = cartesian * inverse
    private static double[][] inverse(double[][] m) {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        // An absolute threshold of 1e-12 on the determinant treats the lattice as singular.
        if (Math.abs(det) < 1.0e-12) {
            return null;
        }

        double[][] inv = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Column j of the result is the cross product of rows j+1 and j+2 divided by det,
                // so m times inv is the identity. Hence with r = f·m, r·inv gives back f.
                double[] r1 = m[(j + 1) % 3];
                double[] r2 = m[(j + 2) % 3];
                inv[i][j] = (r1[(i + 1) % 3] * r2[(i + 2) % 3] - r1[(i + 2) % 3] * r2[(i + 1) % 3]) / det;
            }
        }

        return inv;
    }
}
