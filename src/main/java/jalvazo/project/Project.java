/*
 * Opens a structure either from its own project folder or from a plain XYZ or pw.x input file,
 * finding or creating a folder under the projects path with a data file that records the mode, the
 * source file and the calculation status. readProject decides the folder, then takes the cell from
 * the saved geometry, from the recorded source file, or from the given file, writing a fresh data
 * file in the last case. Each open project keeps one lazily built sub-project per mode, callbacks
 * run after a mode change, and keyed objects held in memory. Mode and status changes rewrite the
 * data file at once, while saveFile also writes the sub-projects' inputs and the geometry. Shared
 * state is guarded by the project's monitor, and file writes and callbacks run after it is
 * released.
 */
package jalvazo.project;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.input.qe.QEInput;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.SubProjectProperty;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;
import jalvazo.project.qe.QEProject;
import jalvazo.project.tb3.TB3Project;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A structure opened for calculations. Its data are kept in its own folder under the projects folder:
 * the geometry (extended XYZ) and a JSON file with its mode, the file it came from and its calculation status.
 */
public class Project {

    private static final String PROJECT_FILE_NAME = ".nanolabo.project";

    private static final String GEOMETRY_FILE_NAME = "geometry.xyz";

    /**
     * Extra length added along each axis when an XYZ file has no lattice, split equally on both
     * sides of the atoms.
     */
    private static final double VACUUM = 10.0;

    // what the JSON file holds
    private static class Data implements Cloneable {
        /**
         * A data file with no mode is given this default by readData.
         */
        private ProjectMode mode = ProjectMode.QuantumESPRESSO;
        /**
         * The path of the structure file the project was opened from; readProject records it in
         * canonical form.
         */
        private String relatedFile = null;
        private String hostName = null;
        private String jobId = null;
        /**
         * Set by goOffline for the current job; setJob and clearCalculationStatus reset it.
         */
        private boolean offline = false;

        /**
         * A shallow copy is enough because every field is an enum, a String or a boolean.
         */
        @Override
        protected Data clone() {
            try {
                return (Data) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // true for a structure file (XYZ, pw.x input; in a project folder: that project) or a project folder
    public static boolean isProjectFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        File file = new File(path);
        // A folder counts only if it holds the project data file.
        if (file.isDirectory()) {
            return new File(file, PROJECT_FILE_NAME).isFile();
        }

        // The .xyz test ignores case and does not look inside the file, while other files are read
        // in full to check for a pw.x input.
        return file.isFile() && (path.toLowerCase(Locale.ROOT).endsWith(".xyz") || isPWInputFile(file));
    }

    // a pw.x input: *.in with &CONTROL and ATOMIC_POSITIONS
    private static boolean isPWInputFile(File file) {
        try {
            // The extension is tested first so other files are never read; a read error is printed
            // and counts as not an input.
            return file.getName().toLowerCase(Locale.ROOT).endsWith(".in") && file.isFile()
                    && QEInput.isPWInput(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Project getInstance(String path) {
        return path == null || path.isEmpty() ? null : getInstance(new File(path));
    }

    // the project of a structure file or project folder, or null (with the reason printed) if it cannot be opened
    public static Project getInstance(File file) {
        try {
            return readProject(file);
        } catch (IOException | ZeroVolumCellException e) {
            // Both failures are printed and turned into null, so callers that need the reason use
            // readProject.
            e.printStackTrace();
            return null;
        }
    }

    // the project as getInstance makes it, or the reason why it cannot be opened
    public static Project readProject(File file) throws IOException, ZeroVolumCellException {
        if (file == null || !isProjectFile(file.getPath())) {
            throw new IOException("not a structure file nor a project: " + file);
        }

        // Canonical paths make the same file reached by different routes map to one folder and one
        // stored path.
        file = file.getCanonicalFile();
        File directory = null;
        if (file.isDirectory()) {
            directory = file;
        } else if (new File(file.getParentFile(), PROJECT_FILE_NAME).isFile()) {
            directory = file.getParentFile();
        } else {
            // Otherwise the projects folder is searched for one already recorded for this file.
            directory = findRelatedDirectory(file);
        }

        Data data = directory == null ? null : readData(directory);
        File geometryFile = directory == null ? null : new File(directory, GEOMETRY_FILE_NAME);
        // A saved geometry takes precedence over the source file, so edits saved in the folder
        // survive reopening.
        if (data != null && geometryFile.isFile()) {
            return new Project(directory, data, readCell(geometryFile));
        }

        // Without a saved geometry the cell is read again from the recorded source file.
        if (directory != null && data != null && data.relatedFile != null) {
            return new Project(directory, data, readCell(new File(data.relatedFile)));
        }

        // When no folder was found, or its data file gave no data, the cell comes from the given
        // file and a fresh data file with the default mode is written.
        Cell cell = readCell(file);
        if (directory == null) {
            directory = newDirectory(file);
        }
        data = new Data();
        data.relatedFile = file.getPath();
        Project project = new Project(directory, data, cell);
        // Writing the data file now lets findRelatedDirectory find this folder the next time the
        // same file is opened.
        project.writeData();
        return project;
    }

    // the project's own data file, read and written as the properties of its calculations are
    private static final class DataFile extends SubProjectProperty {

        private DataFile(File directory) {
            super(directory.getPath());
        }

        private Data read() throws IOException {
            return this.readFile(PROJECT_FILE_NAME, Data.class);
        }

        private void write(Data data) throws IOException {
            this.writeFile(PROJECT_FILE_NAME, data);
        }
    }

    /**
     * May return null, which callers treat as no project data; a missing mode is filled with the
     * default.
     */
    private static Data readData(File directory) throws IOException {
        Data data = new DataFile(directory).read();
        if (data != null && data.mode == null) {
            data.mode = ProjectMode.QuantumESPRESSO;
        }
        return data;
    }

    // the folder under the projects folder already kept for the structure file, if any
    private static File findRelatedDirectory(File file) {
        // Every folder under the projects path is checked; one whose data file fails to read is
        // reported and skipped, and the first match wins.
        File[] directories = new File(Environments.getProjectsPath()).listFiles(File::isDirectory);
        for (File directory : directories == null ? new File[0] : directories) {
            try {
                Data data = readData(directory);
                // A plain string comparison, which matches because readProject stores the
                // canonical path.
                if (data != null && file.getPath().equals(data.relatedFile)) {
                    return directory;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static File newDirectory(File file) throws IOException {
        // Only the last extension is dropped, e.g. "a.b.xyz" gives "a.b", and a name with none
        // stays as it is.
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        File projectsDirectory = new File(Environments.getProjectsPath());
        File directory = new File(projectsDirectory, name);
        // Taken names get a numeric suffix starting at 2: "Si", then "Si_2", "Si_3", and so on.
        for (int i = 2; directory.exists(); i++) {
            directory = new File(projectsDirectory, name + "_" + i);
        }

        // mkdirs also makes the projects folder itself if it does not exist yet.
        if (!directory.mkdirs()) {
            throw new IOException("cannot make " + directory.getPath());
        }
        return directory;
    }

    // the structure of a pw.x input, or the first frame of an XYZ file (a box with vacuum around the atoms if it has no lattice)
    public static Cell readCell(File file) throws IOException, ZeroVolumCellException {
        // A pw.x input is converted by QEInput, and its read errors are rethrown prefixed with the
        // file name.
        if (isPWInputFile(file)) {
            try {
                return new QEInput(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toCell();
            } catch (IOException e) {
                throw new IOException(file.getName() + ": " + e.getMessage(), e);
            }
        }

        XYZGeometry geometry = null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Only the first frame is used, even for a file with many frames.
            geometry = new XYZMovieData(reader).getGeometry(0);
        } catch (IOException e) {
            throw new IOException(file.getName() + ": " + e.getMessage(), e);
        }

        String[] names = geometry.getNames();
        double[] coords = geometry.getCoordinates();
        double[][] lattice = geometry.getLattice();
        // Stays zero when the file supplies a lattice, so the atoms keep their coordinates.
        double[] shift = new double[3];
        // Each axis gets the atoms' extent plus VACUUM and the atoms are moved to its centre: x
        // from -1 to 3 gives a length of 14 and a shift of 6, so x then spans 5 to 9 around 7.
        if (lattice == null) {
            lattice = new double[3][3];
            for (int j = 0; j < 3; j++) {
                double min = Double.MAX_VALUE;
                double max = -Double.MAX_VALUE;
                for (int i = 0; i < names.length; i++) {
                    min = Math.min(min, coords[3 * i + j]);
                    max = Math.max(max, coords[3 * i + j]);
                }
                lattice[j][j] = max - min + VACUUM;
                shift[j] = 0.5 * lattice[j][j] - 0.5 * (max + min);
            }
        }

        Cell cell = new Cell(lattice);
        for (int i = 0; i < names.length; i++) {
            cell.addAtom(new Atom(names[i], coords[3 * i] + shift[0], coords[3 * i + 1] + shift[1], coords[3 * i + 2] + shift[2]));
        }
        return cell;
    }

    private File directory;

    private Data data;

    /**
     * Snapshot made by storeCalculationStatus and consumed by restoreCalculationStatus; null the
     * rest of the time.
     */
    private Data storedData;

    private Cell cell;

    /**
     * One sub-project per mode, made on first request and dropped by refreshSubProject.
     */
    private Map<ProjectMode, SubProject> subProjects;

    /**
     * Held in memory only; nothing here writes them to disk.
     */
    private Map<String, Object> anyObjects;

    /**
     * Run in order after each mode change, outside the lock.
     */
    private List<Runnable> onModeChanged;

    // a mode shown but not saved (a sub-mode, e.g. NNP of SLHMC), and the mode saved instead
    private ProjectMode unsavableMode;

    private ProjectMode savedMode;

    private Project(File directory, Data data, Cell cell) {
        this.directory = directory;
        this.data = data;
        this.storedData = null;
        this.cell = cell;
        this.subProjects = new HashMap<>();
        this.anyObjects = new HashMap<>();
        this.onModeChanged = new ArrayList<>();
    }

    public File getDirectory() {
        return this.directory;
    }

    public String getDirectoryPath() {
        return this.directory.getPath();
    }

    // the folder as a path on a server: relative to the home folder, as it is here
    public String getDirectoryPathForRemote() {
        String path = this.directory.getAbsolutePath().replace('\\', '/');
        String home = new File(System.getProperty("user.home")).getAbsolutePath().replace('\\', '/');
        // Backslashes become slashes first; e.g. home /home/u and folder /home/u/p/Si give "p/Si",
        // while a folder outside home gives just "Si".
        return path.startsWith(home + "/") ? path.substring(home.length() + 1) : this.directory.getName();
    }

    public synchronized String getRelatedFilePath() {
        return this.data.relatedFile;
    }

    // true for the file it came from, its folder and the files in its folder
    public boolean isRelatedFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        try {
            // Both sides are made canonical so different spellings of one path compare equal; a
            // failing lookup is printed and gives false.
            File file = new File(path).getCanonicalFile();
            File projectDirectory = this.directory.getCanonicalFile();
            // The source path is compared as stored, while the folder tests match the folder
            // itself or a file directly inside it, not one in a subfolder.
            return file.getPath().equals(this.getRelatedFilePath()) || file.equals(projectDirectory)
                    || projectDirectory.equals(file.getParentFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isSameAs(Project project) {
        // The other project matches when its folder is this folder, this project's source file, or
        // directly inside this folder.
        return project != null && this.isRelatedFile(project.getDirectoryPath());
    }

    public Cell getCell() {
        return this.cell;
    }

    public synchronized ProjectMode getMode() {
        return this.data.mode;
    }

    // when the mode is set (by the caller, afterwards), the saved one is written in its place
    public void setUnsavableMode(ProjectMode mode, ProjectMode savedMode) {
        // Passing null as either value turns the substitution in writeData off.
        synchronized (this) {
            this.unsavableMode = mode;
            this.savedMode = savedMode;
        }
    }

    public void setMode(ProjectMode mode) {
        if (mode == null) {
            return;
        }

        Runnable[] listeners = null;
        synchronized (this) {
            // An unchanged mode neither writes the file nor runs callbacks.
            if (mode == this.data.mode) {
                return;
            }
            this.data.mode = mode;
            // Callbacks are copied under the lock, so they may add or remove callbacks while
            // running without affecting this round.
            listeners = this.onModeChanged.toArray(new Runnable[0]);
        }

        // The file is written before callbacks run, so they find the new mode already saved.
        this.writeData();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public synchronized void addOnModeChanged(Runnable onModeChanged) {
        if (onModeChanged != null) {
            this.onModeChanged.add(onModeChanged);
        }
    }

    public synchronized void removeOnModeChanged(Runnable onModeChanged) {
        this.onModeChanged.remove(onModeChanged);
    }

    // the sub-project of the current mode
    public SubProject getSubProject() {
        // The mode is read once; the matching getter then makes the sub-project if it does not
        // exist yet.
        ProjectMode mode = this.getMode();
        switch (mode) {
        case QuantumESPRESSO:
            return this.getQEProject();
        case LAMMPS:
            return this.getLMProject();
        case NNP:
            return this.getNNPProject();
        case NNMetropolis:
            return this.getNNMProject();
        case SLHMC:
            return this.getHMCProject();
        case ManyQE:
            return this.getMQEProject();
        case ThreeBodyTB:
            return this.getTB3Project();
        default:
            return null;
        }
    }

    public synchronized QEProject getQEProject() {
        // computeIfAbsent runs under the project's lock, so concurrent callers get the same
        // instance.
        return (QEProject) this.subProjects.computeIfAbsent(ProjectMode.QuantumESPRESSO, mode -> new QEProject(this));
    }

    // the inputs of the calculations follow the latest change of the atoms or of an input
    public void resolveInputs() {
        QEProject qeProject = null;
        synchronized (this) {
            // Only a sub-project already made is resolved; none is created here, and its work runs
            // after the lock is released.
            qeProject = (QEProject) this.subProjects.get(ProjectMode.QuantumESPRESSO);
        }
        if (qeProject != null) {
            qeProject.resolveInputs();
        }
        TB3Project tb3Project = null;
        synchronized (this) {
            tb3Project = (TB3Project) this.subProjects.get(ProjectMode.ThreeBodyTB);
        }
        if (tb3Project != null) {
            tb3Project.resolveInputs();
        }
    }

    public synchronized TB3Project getTB3Project() {
        return (TB3Project) this.subProjects.computeIfAbsent(ProjectMode.ThreeBodyTB, mode -> new TB3Project(this));
    }

    public synchronized LMProject getLMProject() {
        return (LMProject) this.subProjects.computeIfAbsent(ProjectMode.LAMMPS, mode -> new LMProject(this));
    }

    public synchronized NNPProject getNNPProject() {
        return (NNPProject) this.subProjects.computeIfAbsent(ProjectMode.NNP, mode -> new NNPProject(this));
    }

    public synchronized boolean hasNNPProject() {
        // True when NNP is the mode or its sub-project has been made, even if the mode has since
        // changed.
        return this.data.mode == ProjectMode.NNP || this.subProjects.containsKey(ProjectMode.NNP);
    }

    public synchronized NNMProject getNNMProject() {
        return (NNMProject) this.subProjects.computeIfAbsent(ProjectMode.NNMetropolis, mode -> new NNMProject(this));
    }

    public synchronized HMCProject getHMCProject() {
        return (HMCProject) this.subProjects.computeIfAbsent(ProjectMode.SLHMC, mode -> new HMCProject(this));
    }

    public synchronized boolean hasHMCProject() {
        return this.data.mode == ProjectMode.SLHMC || this.subProjects.containsKey(ProjectMode.SLHMC);
    }

    // the sub-project is made anew (from the files of the folder) when next asked for
    public synchronized void refreshSubProject(SubProject subProject) {
        // Removing by value drops every mode entry mapped to this instance; the next getter call
        // builds a new one.
        this.subProjects.values().remove(subProject);
    }

    public synchronized MQEProject getMQEProject() {
        return (MQEProject) this.subProjects.computeIfAbsent(ProjectMode.ManyQE, mode -> new MQEProject(this));
    }

    // objects kept with the project while it is open (e.g. settings of its menus)
    public synchronized void setAnyObject(String key, Object object) {
        // A null object removes the key, so getAnyObject returns null for it afterwards.
        if (object == null) {
            this.anyObjects.remove(key);
        } else {
            this.anyObjects.put(key, object);
        }
    }

    public synchronized Object getAnyObject(String key) {
        return this.anyObjects.get(key);
    }

    // writes the geometry, the inputs of the calculations and the project file into the project folder
    public boolean saveFile() {
        QEProject qeProject = null;
        synchronized (this) {
            qeProject = (QEProject) this.subProjects.get(ProjectMode.QuantumESPRESSO);
        }
        // Order is QE inputs, TB3 inputs, geometry, data file; the first failure returns false and
        // whatever was written before it stays on disk.
        if (qeProject != null && !qeProject.saveQEInputs()) {
            return false;
        }
        TB3Project tb3Project = null;
        synchronized (this) {
            tb3Project = (TB3Project) this.subProjects.get(ProjectMode.ThreeBodyTB);
        }
        if (tb3Project != null && !tb3Project.saveTB3Inputs()) {
            return false;
        }

        try {
            this.writeGeometry(new File(this.directory, GEOMETRY_FILE_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return this.writeData();
    }

    // the project moves into the folder (made if absent; files of the old folder are copied) and is saved there
    public boolean saveAsFile(File newDirectory) {
        if (newDirectory == null) {
            return false;
        }

        try {
            // A folder that already holds a project data file is refused, so an existing project
            // is not overwritten.
            if (new File(newDirectory, PROJECT_FILE_NAME).exists() || (!newDirectory.isDirectory() && !newDirectory.mkdirs())) {
                return false;
            }

            // Only plain files at the top of the old folder are copied; subfolders are not.
            File[] files = this.directory.listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                // With no replace option, a file of the same name already in the target makes the
                // copy throw, and the move is abandoned with false.
                Files.copy(file.toPath(), new File(newDirectory, file.getName()).toPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        File oldDirectory = this.directory;
        // The folder is switched first because saveFile writes into the current folder; on failure
        // the old folder is restored but the copied files stay.
        this.directory = newDirectory;
        if (!this.saveFile()) {
            this.directory = oldDirectory;
            return false;
        }
        return true;
    }

    private void writeGeometry(File file) throws IOException {
        double[][] lattice = this.cell.copyLattice();
        Atom[] atoms = this.cell.listAtoms(true);
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
            // Extended XYZ layout: atom count, then a comment line with the nine lattice
            // components vector by vector, then one line per atom.
            writer.println(atoms.length);
            StringBuilder latticeText = new StringBuilder();
            for (double[] vector : lattice) {
                for (double value : vector) {
                    // StringBuilder.append(double) does not depend on the locale, so the lattice
                    // values use a dot as their decimal separator.
                    latticeText.append(latticeText.length() > 0 ? " " : "").append(value);
                }
            }
            writer.println("Lattice=\"" + latticeText + "\" Properties=species:S:1:pos:R:3");
            for (Atom atom : atoms) {
                writer.println(String.format(Locale.ROOT, "%-4s %18.10f %18.10f %18.10f", atom.getName(), atom.getX(), atom.getY(), atom.getZ()));
            }
            // PrintWriter hides write errors, so checkError turns them into an IOException.
            if (writer.checkError()) {
                throw new IOException("cannot write " + file.getPath());
            }
        }
    }

    private boolean writeData() {
        Data data = null;
        synchronized (this) {
            // The data are cloned under the lock and written afterwards, so the file is written
            // without holding the project's monitor.
            data = this.data.clone();
            // e.g. after setUnsavableMode(NNP, SLHMC), a current mode of NNP is saved as SLHMC
            // while the mode in memory stays NNP.
            if (data.mode != null && data.mode == this.unsavableMode && this.savedMode != null) {
                data.mode = this.savedMode;
            }
        }

        try {
            // Failures are printed and reported as false; setMode and the status setters ignore
            // that result.
            new DataFile(this.directory).write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // calculation status: the host and job of the latest calculation, and whether its results are fetched offline

    public synchronized void storeCalculationStatus() {
        // The whole data are copied, but restoreCalculationStatus brings back only the host, the
        // job and the offline flag.
        this.storedData = this.data.clone();
    }

    public void restoreCalculationStatus() {
        synchronized (this) {
            if (this.storedData == null) {
                return;
            }
            this.data.hostName = this.storedData.hostName;
            this.data.jobId = this.storedData.jobId;
            this.data.offline = this.storedData.offline;
            // The snapshot is dropped so a second restore does nothing.
            this.storedData = null;
        }
        this.writeData();
    }

    public void clearCalculationStatus() {
        synchronized (this) {
            this.data.hostName = null;
            this.data.jobId = null;
            this.data.offline = false;
        }
        this.writeData();
    }

    public void setJob(String hostName, String jobId) {
        synchronized (this) {
            this.data.hostName = hostName;
            this.data.jobId = jobId;
            // A new job always starts online.
            this.data.offline = false;
        }
        this.writeData();
    }

    public synchronized String getRemoteHostName() {
        return this.data.hostName;
    }

    // the SSH server of the latest calculation, null if it ran here or by Lambda
    public SSHServer getRemoteSSHServer() {
        String hostName = this.getRemoteHostName();
        if (hostName == null || hostName.isEmpty() || SSHServerFactory.LOCALHOST.equals(hostName)) {
            return null;
        }
        return SSHServerFactory.getInstance().getServer(hostName);
    }

    // the server holding the results now: the one of a job calculating there, or of an offline calculation
    public SSHServer getSSHServer() {
        SSHJob<?> sshJob = this.getSSHJob();
        // A job still calculating, or an offline calculation not yet fetched, points to the
        // recorded server; otherwise there is none.
        return (sshJob != null && sshJob.isCalculating()) || this.canGoOnline() ? this.getRemoteSSHServer() : null;
    }

    public SSHJob<?> getSSHJob() {
        SSHServer sshServer = this.getRemoteSSHServer();
        String jobId = null;
        synchronized (this) {
            jobId = this.data.jobId;
        }
        // There is no job without both a remote server and a job id; the lookup by id is left to
        // the server.
        return sshServer == null || jobId == null ? null : sshServer.getJob(jobId);
    }

    public synchronized boolean canGoOffline() {
        // Needs a job, a remote server, and not being offline already; getRemoteSSHServer is
        // called while holding the lock.
        return !this.data.offline && this.data.jobId != null && this.getRemoteSSHServer() != null;
    }

    public void goOffline() {
        synchronized (this) {
            // The check and the update happen under one lock, so two callers cannot both pass the
            // check.
            if (!this.canGoOffline()) {
                return;
            }
            this.data.offline = true;
        }
        this.writeData();
    }

    // true while the results of an offline calculation are still to be fetched from its server
    public synchronized boolean canGoOnline() {
        return this.data.offline && this.getRemoteSSHServer() != null;
    }
}
