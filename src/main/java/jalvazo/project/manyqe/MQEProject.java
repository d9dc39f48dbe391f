package jalvazo.project.manyqe;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// many SCF calculations of QE, one for each geometry (the frames of manyqe.xyz in the project folder), each with
// an input made from the project's SCF input; the inputs and scratch files are in the work folder, the outputs
// of the geometries in the result folder.
public class MQEProject extends SubProject {

    private static final String DIRECTORY_NAME = "manyqe.work";

    private static final String RESULT_DIRECTORY_NAME = "manyqe.result";

    private static final String GEOMETRIES_FILE_NAME = "manyqe.xyz";

    private static final Pattern ENERGY = Pattern.compile("^\\s*!\\s*total energy\\s*=\\s*(-?\\d+\\.\\d+)\\s*Ry");

    public MQEProject(Project parent) {
        super(parent);
    }

    // the working folder of the calculation in the project folder (not downloaded while offline)
    public String getWorkDirectoryName() {
        return DIRECTORY_NAME;
    }

    public String getResultDirectoryName() {
        return RESULT_DIRECTORY_NAME;
    }

    private File getGeometriesFile() {
        return new File(this.getDirectory(), GEOMETRIES_FILE_NAME);
    }

    // the geometries (empty if none is set)
    public synchronized List<Cell> getGeometries() {
        List<Cell> cells = new ArrayList<>();
        File file = this.getGeometriesFile();
        if (!file.isFile()) {
            return cells;
        }

        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (XYZGeometry geometry : new XYZMovieData(reader).getGeometries()) {
                double[][] lattice = geometry.getLattice();
                Cell cell = new Cell(lattice == null ? this.getCell().copyLattice() : lattice);
                String[] names = geometry.getNames();
                double[] coords = geometry.getCoordinates();
                for (int i = 0; i < names.length; i++) {
                    cell.addAtom(new Atom(names[i], coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]));
                }
                cells.add(cell);
            }
        } catch (IOException | ZeroVolumCellException e) {
            e.printStackTrace();
        }
        return cells;
    }

    public int numGeometries() {
        return this.getGeometries().size();
    }

    // writes the geometries (as an extended XYZ file) into the project folder
    public synchronized boolean setGeometries(List<Cell> cells) {
        File directory = this.getDirectory();
        if (cells == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return false;
        }

        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(this.getGeometriesFile().toPath(), StandardCharsets.UTF_8))) {
            for (Cell cell : cells) {
                Atom[] atoms = cell.listAtoms(true);
                StringBuilder lattice = new StringBuilder();
                for (double[] vector : cell.copyLattice()) {
                    for (double value : vector) {
                        lattice.append(lattice.length() > 0 ? " " : "").append(value);
                    }
                }
                writer.println(atoms.length);
                writer.println("Lattice=\"" + lattice + "\" Properties=species:S:1:pos:R:3");
                for (Atom atom : atoms) {
                    writer.println(String.format(Locale.ROOT, "%-4s %18.10f %18.10f %18.10f", atom.getName(), atom.getX(), atom.getY(), atom.getZ()));
                }
            }
            return !writer.checkError();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // the name of the geometry's files (index from 0)
    public static String getName(int index) {
        return String.format(Locale.ROOT, "scf.%03d", index + 1);
    }

    // the input of the geometry, a path from the project folder
    public String getInputPath(int index) {
        return DIRECTORY_NAME + "/" + getName(index) + ".in";
    }

    public String getLogPath(int index) {
        return RESULT_DIRECTORY_NAME + "/" + getName(index) + ".out";
    }

    public String getErrPath(int index) {
        return RESULT_DIRECTORY_NAME + "/" + getName(index) + ".err";
    }

    // the inputs of the geometries, from the project's SCF input (call on the JavaFX thread); pw.x reads the
    // pseudopotentials from pseudoDir (if not null) and writes its files into the work folder
    public List<QEInput> getQEInputs(String pseudoDir) {
        List<QEInput> inputs = new ArrayList<>();
        QEInput scfInput = this.getParent().getQEProject().getQEInputScf();
        List<Cell> cells = this.getGeometries();
        for (int i = 0; scfInput != null && i < cells.size(); i++) {
            try {
                QEInput input = new QEInput(scfInput.toString());
                input.setCell(cells.get(i));
                QENamelist control = input.getNamelist("CONTROL");
                control.setValue(QEValueBase.getInstance("calculation", "'scf'"));
                control.setValue(QEValueBase.getInstance("prefix", "'" + getName(i) + "'"));
                control.setValue(QEValueBase.getInstance("outdir", "'./" + DIRECTORY_NAME + "/'"));
                if (pseudoDir != null) {
                    control.setValue(QEValueBase.getInstance("pseudo_dir", "'" + pseudoDir + "'"));
                }
                inputs.add(input);
            } catch (IOException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
        return inputs;
    }

    // the total energy (Ry) of the geometry's SCF, or null if it has not converged (yet)
    public Double getEnergy(int index) {
        File file = new File(this.getDirectory(), this.getLogPath(index));
        if (!file.isFile()) {
            return null;
        }

        Double energy = null;
        boolean converged = false;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = ENERGY.matcher(line);
                if (matcher.find()) {
                    energy = Double.parseDouble(matcher.group(1));
                } else if (line.contains("convergence has been achieved")) {
                    converged = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return converged ? energy : null;
    }

    // true if the SCF of every geometry has its energy
    public boolean hasCalculated() {
        int num = this.numGeometries();
        for (int i = 0; i < num; i++) {
            if (this.getEnergy(i) == null) {
                return false;
            }
        }
        return num > 0;
    }
}
