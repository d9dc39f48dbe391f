/*
 * The constructor loads the saved results, or starts empty if there are none. readPWOutput scans
 * the output in a single pass, collecting into local objects. Only when at least one energy was
 * found does it swap them into the data and write the file, under the object's lock, the same lock
 * the getters use. Lattice vectors and positions are turned into Cartesian coordinates in
 * angstrom, using alat, bohr or crystal units as each block states.
 */
package jalvazo.project.property.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.project.property.SubProjectProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Results of the pw.x calculations of a QE project, read from pw.x output and kept in .qe.result (JSON):
 * the energies of the SCF iterations, and the energies and structures of the ionic steps of an optimization.
 */
public class QEProjectProperty extends SubProjectProperty {

    private static final String RESULT_FILE_NAME = ".qe.result";

    /**
     * Group 1 is the "!" on the line that ends an SCF cycle. Every match counts as an SCF
     * iteration, and the marked ones are also the energies of the ionic steps.
     */
    private static final Pattern ENERGY = Pattern.compile("^\\s*(!?)\\s*total energy\\s*=\\s*(-?\\d+\\.\\d+)\\s*Ry");

    /**
     * alat is printed in a.u. and is converted with QEInput.BOHR before use.
     */
    private static final Pattern ALAT = Pattern.compile("lattice parameter \\(alat\\)\\s*=\\s*(\\d+\\.\\d+)\\s*a\\.u\\.");

    private static final Pattern VECTOR = Pattern.compile("\\(\\s*(-?\\d+\\.\\d+)\\s+(-?\\d+\\.\\d+)\\s+(-?\\d+\\.\\d+)\\s*\\)");

    /**
     * Matches a line such as "1 Si tau( 1) = ( 0.0 0.5 0.5 )": group 1 is the name and groups 2 to
     * 4 are the coordinates.
     */
    private static final Pattern TAU = Pattern.compile("^\\s*\\d+\\s+(\\S+)\\s+tau\\(\\s*\\d+\\)\\s*=\\s*" + VECTOR.pattern());

    /**
     * The alat given in a card header such as "CELL_PARAMETERS (alat= 10.2)".
     */
    private static final Pattern CARD_ALAT = Pattern.compile("alat\\s*=\\s*(\\d+\\.\\d+)");

    /**
     * Stored as JSON; the optimization fields stay null until an optimization output is read.
     */
    private static final class Data {
        private QEProjectEnergies scfEnergies;
        private QEProjectEnergies optEnergies;
        private QEProjectGeometryList optList;
    }

    private Data data;

    public QEProjectProperty(String directoryPath) {
        super(directoryPath);

        // A missing or unreadable file gives empty results.
        try {
            this.data = this.readFile(RESULT_FILE_NAME, Data.class);
        } catch (IOException e) {
            e.printStackTrace();
            this.data = null;
        }
        if (this.data == null) {
            this.data = new Data();
        }
    }

    public String getDirectoryPath() {
        return this.directoryPath;
    }

    // the SCF iterations of the latest SCF cycle (null before any calculation)
    public synchronized QEProjectEnergies getScfEnergies() {
        return this.data.scfEnergies;
    }

    public synchronized QEProjectEnergies getOptEnergies() {
        return this.data.optEnergies;
    }

    public synchronized QEProjectGeometryList getOptList() {
        return this.data.optList;
    }

    public boolean readPWOutput(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return this.readPWOutput(reader);
        }
    }

    // reads the output of pw.x (scf, relax, vc-relax) into the results and saves them; false if it has no energy
    public boolean readPWOutput(Reader reader) throws IOException {
        // Everything is collected into locals, so an exception thrown partway through the file
        // leaves the stored results untouched.
        QEProjectEnergies scfEnergies = new QEProjectEnergies();
        QEProjectEnergies stepEnergies = new QEProjectEnergies();
        QEProjectGeometryList stepList = new QEProjectGeometryList();
        boolean optimization = false;
        boolean finalCoordinates = false;
        double alat = 0.0;
        double[][] lattice = null;
        List<String> names = new ArrayList<>();
        List<double[]> coords = new ArrayList<>();

        BufferedReader bufferedReader = new BufferedReader(reader);
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            Matcher matcher = ENERGY.matcher(line);
            if (matcher.find()) {
                scfEnergies.addEnergy(Double.parseDouble(matcher.group(2)));
                if (!matcher.group(1).isEmpty()) {
                    stepEnergies.addEnergy(Double.parseDouble(matcher.group(2)));
                }
            } else if (line.contains("Self-consistent Calculation")) {
                // Each new SCF cycle starts a fresh list, so at the end scfEnergies holds only the
                // last cycle, while stepEnergies spans all cycles.
                scfEnergies = new QEProjectEnergies();
            } else if (line.contains("convergence has been achieved")) {
                scfEnergies.setConverged(true);
            } else if (line.contains("bfgs converged")) {
                stepList.setConverged(true);
                stepEnergies.setConverged(true);
            } else if (line.contains("BFGS Geometry Optimization")) {
                optimization = true;
            } else if (line.contains("Begin final coordinates")) {
                finalCoordinates = true;
            } else if ((matcher = ALAT.matcher(line)).find()) {
                // This line must come before the crystal axes, which are scaled by it; until then
                // alat is 0.
                alat = Double.parseDouble(matcher.group(1)) * QEInput.BOHR;
            } else if (line.contains("crystal axes: (cart. coord. in units of alat)")) {
                lattice = readVectors(bufferedReader, 3, alat, VECTOR);
            } else if (line.contains("positions (alat units)") && lattice != null && stepList.numGeometries() < 1) {
                for (String[] atom : readAtoms(bufferedReader)) {
                    names.add(atom[0]);
                    coords.add(new double[] { alat * Double.parseDouble(atom[1]), alat * Double.parseDouble(atom[2]),
                            alat * Double.parseDouble(atom[3]) });
                }
                stepList.addGeometry(new QEProjectGeometry(lattice, names.toArray(new String[0]), coords.toArray(new double[0][])));
            } else if (line.startsWith("CELL_PARAMETERS") && !finalCoordinates) {
                Matcher alatMatcher = CARD_ALAT.matcher(line);
                // An alat in the header wins, e.g. "(alat= 10.0)" gives 10.0 times BOHR; otherwise
                // "bohr" gives BOHR, "angstrom" gives 1.0, and any other header uses the alat from
                // the output.
                double scale = alatMatcher.find() ? Double.parseDouble(alatMatcher.group(1)) * QEInput.BOHR
                        : line.contains("bohr") ? QEInput.BOHR : line.contains("angstrom") ? 1.0 : alat;
                lattice = readVectors(bufferedReader, 3, scale, null);
            } else if (line.startsWith("ATOMIC_POSITIONS") && !finalCoordinates && lattice != null) {
                // Each card is a whole structure, so the lists start empty; each geometry shares
                // the current lattice array.
                names.clear();
                coords.clear();
                for (String[] atom : readAtoms(bufferedReader)) {
                    double[] vector = { Double.parseDouble(atom[1]), Double.parseDouble(atom[2]), Double.parseDouble(atom[3]) };
                    // Converts fractional to Cartesian coordinates, with the lattice rows as
                    // vectors: (0.5, 0, 0) with a first row of (4, 0, 0) gives (2, 0, 0).
                    if (line.contains("crystal")) {
                        vector = new double[] {
                                vector[0] * lattice[0][0] + vector[1] * lattice[1][0] + vector[2] * lattice[2][0],
                                vector[0] * lattice[0][1] + vector[1] * lattice[1][1] + vector[2] * lattice[2][1],
                                vector[0] * lattice[0][2] + vector[1] * lattice[1][2] + vector[2] * lattice[2][2] };
                    } else {
                        double scale = line.contains("bohr") ? QEInput.BOHR : line.contains("angstrom") ? 1.0 : alat;
                        vector = new double[] { scale * vector[0], scale * vector[1], scale * vector[2] };
                    }
                    names.add(atom[0]);
                    coords.add(vector);
                }
                stepList.addGeometry(new QEProjectGeometry(lattice, names.toArray(new String[0]), coords.toArray(new double[0][])));
            }
        }

        // An output without any energy line saves nothing.
        if (scfEnergies.numEnergies() < 1) {
            return false;
        }

        synchronized (this) {
            this.data.scfEnergies = scfEnergies;
            // A plain SCF output keeps the optimization results that were read before.
            if (optimization) {
                this.data.optEnergies = stepEnergies;
                this.data.optList = stepList;
            }
            this.writeFile(RESULT_FILE_NAME, this.data);
        }
        return true;
    }

    // three vectors, from "( x y z )" (pattern) or from plain numbers (pattern null), times the scale
    private static double[][] readVectors(BufferedReader reader, int num, double scale, Pattern pattern) throws IOException {
        // A missing line or fewer than three numbers throws, which ends the whole readPWOutput.
        double[][] vectors = new double[num][3];
        for (int i = 0; i < num; i++) {
            String line = reader.readLine();
            Matcher matcher = pattern == null || line == null ? null : pattern.matcher(line);
            String[] words = null;
            if (matcher != null && matcher.find()) {
                words = new String[] { matcher.group(1), matcher.group(2), matcher.group(3) };
            } else if (pattern == null && line != null) {
                words = line.trim().split("\\s+");
            }
            if (words == null || words.length < 3) {
                throw new IOException("lattice vector expected: " + line);
            }
            for (int j = 0; j < 3; j++) {
                vectors[i][j] = scale * Double.parseDouble(words[j]);
            }
        }
        return vectors;
    }

    // name x y z of each atom, up to a blank line or another block
    private static List<String[]> readAtoms(BufferedReader reader) throws IOException {
        // The line that ends the block is read and dropped, so the caller does not see it.
        List<String[]> atoms = new ArrayList<>();
        String line = null;
        while ((line = reader.readLine()) != null && !line.trim().isEmpty() && !line.startsWith("End")) {
            Matcher matcher = TAU.matcher(line);
            String[] words = line.trim().split("\\s+");
            if (matcher.find()) {
                atoms.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4) });
            } else if (words.length >= 4 && words[1].matches("-?\\d+\\.\\d+")) {
                atoms.add(words);
            } else {
                break;
            }
        }
        return atoms;
    }
}
