/*
 * Keeps a grand project folder that holds a sample project, numbered random-geometry projects and
 * an NNP project, and records the sample and its list of random sets in a hidden property file.
 * Projects are read lazily through getProject and cached by folder name, and the SCF input of each
 * project other than the NNP one is registered with an equalizer. createProject and
 * addRandomGeometry make new projects by copying the sample. gatherData walks the chosen random
 * sets, pairs each ManyQE energy with the forces read from that geometry's pw.x log, converts them
 * to eV and writes one block per geometry into the NNP's training or test file.
 */
package jalvazo.project.grand.neuralmd;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.grand.GrandProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.SubProjectProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// the NeuralMD grand project: a sample project, its sets of random geometries (each a project of many QE SCF,
// or of LAMMPS, NNM, SLHMC giving the geometries), and the NNP project trained on their results; all in its folder
public class NMDProject extends GrandProject {

    /**
     * isNMDProject tests whether this file exists in a folder, and Property reads and writes it,
     * so a folder counts as a grand project only once saveProperty has run.
     */
    private static final String FILE_NAME = ".neuralmd.grand";

    private static final String SAMPLE_NAME = "sample";

    private static final String NNP_NAME = "nnp";

    private static final String RANDOM_NAME = "random.";

    /**
     * Rydberg in eV: the ManyQE energies are scaled by it, and the pw.x forces by it divided by
     * QEInput.BOHR.
     */
    private static final double RY_TO_EV = 13.605693123;

    private NMDProjectSampleGeometry sampleGeometry;

    /**
     * Keyed by subfolder name. A failed read stores null, and since get gives null either way, the
     * next getProject tries the folder again.
     */
    private Map<String, Project> projects;

    /**
     * Holds the SCF inputs of the sample and random-set projects, keyed by project name; the NNP
     * project is never added.
     */
    private ScfConditionEqualizer scfEqualizer;

    private NMDProject(File directory, NMDProjectSampleGeometry sampleGeometry) {
        super(directory);

        this.sampleGeometry = sampleGeometry;
        this.projects = new HashMap<>();
        this.scfEqualizer = new ScfConditionEqualizer();
    }

    public static boolean isNMDProject(File directory) {
        return directory != null && new File(directory, FILE_NAME).isFile();
    }

    // a new grand project in the projects folder, holding a copy of the sample project
    public static NMDProject createProject(Project sample) throws IOException {
        if (sample == null) {
            throw new IllegalArgumentException("sample is null.");
        }

        File parent = new File(Environments.getProjectsPath());
        String name = sample.getDirectory().getName() + ".neuralmd";
        File directory = new File(parent, name);
        // The first free name wins: if "Si.neuralmd" and "Si.neuralmd_2" exist, the new folder is
        // "Si.neuralmd_3".
        for (int i = 2; directory.exists(); i++) {
            directory = new File(parent, name + "_" + i);
        }

        NMDProjectSampleGeometry sampleGeometry = new NMDProjectSampleGeometry();
        sampleGeometry.setProjectName(SAMPLE_NAME);
        sampleGeometry.setGeometryName(sample.getDirectory().getName());
        NMDProject nmdProject = new NMDProject(directory, sampleGeometry);
        // The sample goes into the "sample" subfolder in QuantumESPRESSO mode; mkdirs fails if the
        // folder cannot be made.
        if (!directory.mkdirs() || copyProject(sample, new File(directory, SAMPLE_NAME), ProjectMode.QuantumESPRESSO) == null) {
            throw new IOException("cannot make " + directory.getPath());
        }

        // The property file is written only after the copy succeeds, so a half-made folder is not
        // recognised by isNMDProject.
        nmdProject.saveProperty();
        return nmdProject;
    }

    public static NMDProject readProject(File directory) throws IOException {
        NMDProjectSampleGeometry sampleGeometry = new Property(directory).read();
        if (sampleGeometry == null) {
            throw new IOException("not a NeuralMD project: " + directory);
        }

        return new NMDProject(directory.getCanonicalFile(), sampleGeometry);
    }

    private static Project copyProject(Project project, File directory, ProjectMode mode) {
        // A new instance is read from the project's folder and saved into the target folder, then
        // its mode is set and it is saved again; null if either save fails.
        Project copy = Project.getInstance(project.getDirectory());
        if (copy == null || !copy.saveAsFile(directory)) {
            return null;
        }

        copy.setMode(mode);
        return copy.saveFile() ? copy : null;
    }

    public NMDProjectSampleGeometry getSampleGeometry() {
        return this.sampleGeometry;
    }

    public Project getSampleProject() {
        return this.getProject(this.sampleGeometry.getProjectName());
    }

    public Project getNNPProject() {
        Project project = this.getProject(NNP_NAME);
        // The NNP project is made on first request by copying the sample. The result, even null,
        // is put in the cache.
        if (project == null && this.getSampleProject() != null) {
            project = copyProject(this.getSampleProject(), new File(this.getDirectory(), NNP_NAME), ProjectMode.NNP);
            this.projects.put(NNP_NAME, project);
        }

        return project;
    }

    // the project of a set of random geometries, or of the sample (null if it cannot be read)
    public synchronized Project getProject(String projectName) {
        if (projectName == null) {
            return null;
        }

        Project project = this.projects.get(projectName);
        File directory = new File(this.getDirectory(), projectName);
        if (project == null && directory.isDirectory()) {
            project = Project.getInstance(directory);
            this.projects.put(projectName, project);
            // The NNP project is skipped here, so the equalizer only sees the sample and the
            // random sets.
            QEInput scfInput = project == null || NNP_NAME.equals(projectName) ? null : project.getQEProject().getQEInputScf();
            if (scfInput != null) {
                this.scfEqualizer.putQEInput(projectName, scfInput);
            }
        }

        return project;
    }

    // a new set of random geometries, its project made from the sample (null if it cannot be made)
    public synchronized NMDProjectRandomGeometry addRandomGeometry() {
        Project sample = this.getSampleProject();
        if (sample == null) {
            return null;
        }

        // n is the lowest number whose "random.n" folder does not exist: with random.1 and
        // random.3 present, the new set is random.2.
        int n = 1;
        while (new File(this.getDirectory(), RANDOM_NAME + n).exists()) {
            n++;
        }

        String projectName = RANDOM_NAME + n;
        Project project = copyProject(sample, new File(this.getDirectory(), projectName), ProjectMode.ManyQE);
        if (project == null) {
            return null;
        }

        QEInput scfInput = project.getQEProject().getQEInputScf();
        // tprnfor makes pw.x print forces, which readForces needs; the project is saved again only
        // when a CONTROL namelist exists.
        QENamelist control = scfInput == null ? null : scfInput.getNamelist("CONTROL");
        if (control != null) {
            control.setValue(QEValueBase.getInstance("tprnfor", true));
            project.saveFile();
        }

        NMDProjectRandomGeometry randomGeom = new NMDProjectRandomGeometry();
        randomGeom.setProjectName(projectName);
        // A new set starts with the atomic-shift method.
        randomGeom.setMethod(RandomGeometryMethod.ATOMIC_SHIFT);
        this.sampleGeometry.addRandomGeometry(randomGeom);
        // Loads the new project into the cache and registers its SCF input with the equalizer.
        this.getProject(projectName);
        this.saveProperty();
        return randomGeom;
    }

    public synchronized void removeRandomGeometry(int index) {
        // Only the entry, its equalizer input and the cached project are dropped; the folder stays
        // on disk, so addRandomGeometry will not reuse its number.
        String projectName = this.sampleGeometry.getRandomGeometry(index).getProjectName();
        this.sampleGeometry.removeRandomGeometry(index);
        this.scfEqualizer.removeQEInput(projectName);
        this.projects.remove(projectName);
        this.saveProperty();
    }

    public synchronized void swapRandomGeometries(int index1, int index2) {
        this.sampleGeometry.swapRandomGeometries(index1, index2);
        this.saveProperty();
    }

    public synchronized boolean saveProperty() {
        try {
            new Property(this.getDirectory()).write(this.sampleGeometry);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // the property and the inputs of every project
    public synchronized boolean saveFile() {
        boolean saved = this.saveProperty();
        for (Project project : this.projects.values()) {
            // saveFile is called before the && so every cached project is saved even after a
            // failure. The result is false if the property, any project or a null cache entry
            // fails.
            saved = project != null && project.saveFile() && saved;
        }

        return saved;
    }

    // the results of the many QE SCF of the sets chosen for training (testing) as the NNP's data; the number of geometries
    public synchronized int gatherData(boolean testing) throws IOException {
        Project nnpProject = this.getNNPProject();
        NNPProject nnp = nnpProject == null ? null : nnpProject.getNNPProject();
        if (nnp == null) {
            throw new IOException("no NNP project.");
        }

        int numGeoms = 0;
        File dataFile = new File(nnp.getDirectory(), testing ? nnp.getTestFileName() : nnp.getTrainFileName());
        // The data file is rewritten from scratch on each call.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(dataFile.toPath(), StandardCharsets.UTF_8))) {
            for (int i = 0; i < this.sampleGeometry.numRandomGeometries(); i++) {
                NMDProjectRandomGeometry randomGeom = this.sampleGeometry.getRandomGeometry(i);
                // A set is read only if it is flagged for the chosen use (testing or training);
                // others give an empty list.
                Project project = testing ? (randomGeom.isUsedToTest() ? this.getProject(randomGeom.getProjectName()) : null)
                        : (randomGeom.isUsedToTrain() ? this.getProject(randomGeom.getProjectName()) : null);
                MQEProject mqeProject = project == null ? null : project.getMQEProject();
                List<Cell> cells = mqeProject == null ? List.of() : mqeProject.getGeometries();
                for (int j = 0; j < cells.size(); j++) {
                    // A geometry without an energy is skipped without opening its log. One whose
                    // log gives no full force block is skipped too, and neither is counted.
                    Double energy = mqeProject.getEnergy(j);
                    double[][] forces = energy == null ? null
                            : readForces(new File(mqeProject.getDirectory(), mqeProject.getLogPath(j)), cells.get(j).numAtoms(true));
                    if (energy != null && forces != null) {
                        // The energy goes from Ry to eV, e.g. -1.0 Ry is written as -13.605693123.
                        writeData(writer, cells.get(j), energy * RY_TO_EV, forces);
                        numGeoms++;
                    }
                }
            }
        }

        return numGeoms;
    }

    // the last forces (eV/A) printed by pw.x, or null
    private static double[][] readForces(File file, int numAtoms) throws IOException {
        double[][] forces = null;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!line.contains("Forces acting on atoms")) {
                    continue;
                }

                // Each "Forces acting on atoms" block starts a new array, so the last block in the
                // log wins.
                forces = new double[numAtoms][];
                // i moves on only at lines holding "force =", so other lines in the block are
                // passed over. The loop ends after numAtoms forces or at the end of the file.
                for (int i = 0; i < numAtoms && (line = reader.readLine()) != null;) {
                    int k = line.indexOf("force =");
                    if (k >= 0) {
                        // Takes the three numbers after "force =" (7 characters) and converts each
                        // from Ry/bohr to eV/A.
                        String[] values = line.substring(k + 7).trim().split("\\s+");
                        double scale = RY_TO_EV / QEInput.BOHR;
                        forces[i++] = new double[] { Double.parseDouble(values[0]) * scale,
                                Double.parseDouble(values[1]) * scale, Double.parseDouble(values[2]) * scale };
                    }
                }
            }
        }

        // Null when no block was found or the last block ended early, leaving its last row empty.
        return forces == null || forces[forces.length - 1] == null ? null : forces;
    }

    private static void writeData(PrintWriter writer, Cell cell, double energy, double[][] forces) {
        Atom[] atoms = cell.listAtoms(true);
        // One block per geometry: the atom count and energy, three lattice vectors, then per atom
        // its name, position and force. Locale.ROOT keeps '.' as the decimal mark.
        writer.println(String.format(Locale.ROOT, "%d %.10f", atoms.length, energy));
        for (double[] vector : cell.copyLattice()) {
            writer.println(String.format(Locale.ROOT, "%.10f %.10f %.10f", vector[0], vector[1], vector[2]));
        }
        // forces is indexed in the same order as listAtoms(true), matching the count passed to
        // readForces.
        for (int i = 0; i < atoms.length; i++) {
            writer.println(String.format(Locale.ROOT, "%s %.10f %.10f %.10f %.10f %.10f %.10f", atoms[i].getName(),
                    atoms[i].getX(), atoms[i].getY(), atoms[i].getZ(), forces[i][0], forces[i][1], forces[i][2]));
        }
    }

    /**
     * Reads and writes the sample geometry as FILE_NAME in the given folder through
     * SubProjectProperty; read gives null when the folder is not a grand project.
     */
    private static final class Property extends SubProjectProperty {

        private Property(File directory) {
            super(directory.getPath());
        }

        private NMDProjectSampleGeometry read() throws IOException {
            return this.readFile(FILE_NAME, NMDProjectSampleGeometry.class);
        }

        private void write(NMDProjectSampleGeometry sampleGeometry) throws IOException {
            this.writeFile(FILE_NAME, sampleGeometry);
        }
    }
}
