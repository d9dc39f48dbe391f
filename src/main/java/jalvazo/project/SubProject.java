package jalvazo.project;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.ssh.SSHServer;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.QESecondaryInput;
import jalvazo.input.qe.card.QEKPoints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

// the part of a project for one calculation kind; its files are in the project folder
public abstract class SubProject {

    // k-points of a new input: n = ceil(K_LENGTH / |a|) along each lattice vector
    private static final double K_LENGTH = 20.0;

    private Project parent;

    // of the QE and TB3 parts, whose inputs share the structure of one input: that input's revision when it and the
    // atoms were last alike, and whether the atoms changed since (not by taking the input's structure)
    private int syncedRevision;

    private boolean cellChanged;

    private boolean copyingToCell;

    protected SubProject(Project parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null.");
        }

        this.parent = parent;
        this.cellChanged = false;
        this.copyingToCell = false;
        parent.getCell().addOnCellChanged(() -> {
            synchronized (this) {
                this.cellChanged = this.cellChanged || !this.copyingToCell;
            }
        });
    }

    public Project getParent() {
        return this.parent;
    }

    public File getDirectory() {
        return this.parent.getDirectory();
    }

    public String getDirectoryPath() {
        return this.parent.getDirectoryPath();
    }

    public String getDirectoryPathForRemote() {
        return this.parent.getDirectoryPathForRemote();
    }

    public SSHServer getSSHServer() {
        return this.parent.getSSHServer();
    }

    public Cell getCell() {
        return this.parent.getCell();
    }

    protected static String readText(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    // the input of a pw.x input file, or null if the file is not one
    protected static QEInput readInput(File file) {
        try {
            String text = readText(file);
            return QEInput.isPWInput(text) ? new QEInput(text) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // an input sharing the structure input: read from the file if given and there, else made by setup
    protected static QEInput makeInput(QEInput structureInput, File file, Consumer<QEInput> setup) {
        QESecondaryInput input = new QESecondaryInput(structureInput);
        try {
            String text = file == null ? null : readText(file);
            if (text != null) {
                input.updateInputData(text);
            } else {
                setup.accept(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setup.accept(input);
        }
        return input;
    }

    // the k-points of a new input
    protected static void setupKGrid(QEInput input) {
        double[][] lattice = input.getLattice();
        int[] kGrid = new int[3];
        for (int i = 0; i < 3; i++) {
            double length = Math.sqrt(lattice[i][0] * lattice[i][0] + lattice[i][1] * lattice[i][1] + lattice[i][2] * lattice[i][2]);
            kGrid[i] = Math.max(1, (int) Math.ceil(K_LENGTH / length));
        }
        input.getCard(QEKPoints.class).setKGrid(kGrid);
    }

    // the structure input takes the atoms
    protected synchronized void syncInput(QEInput structureInput) {
        structureInput.setCell(this.getCell());
        this.syncedRevision = structureInput.getGeometryRevision();
        this.cellChanged = false;
    }

    // the structure input and the atoms follow the latest change: the input's structure goes to the atoms, or the atoms to it
    protected void resolveInput(QEInput structureInput) {
        synchronized (this) {
            if (structureInput.getGeometryRevision() == this.syncedRevision && !this.cellChanged) {
                return;
            }
        }

        Cell cell = this.getCell();
        if (structureInput.getGeometryRevision() != this.syncedRevision) {
            synchronized (this) {
                this.copyingToCell = true;
            }
            try {
                structureInput.copyCellTo(cell);
            } catch (ZeroVolumCellException e) {
                e.printStackTrace();
            } finally {
                synchronized (this) {
                    this.copyingToCell = false;
                }
            }
        } else {
            structureInput.setCell(cell);
        }

        synchronized (this) {
            this.cellChanged = false;
            this.syncedRevision = structureInput.getGeometryRevision();
        }
    }

    // writes the input into the project folder
    protected boolean saveInput(String fileName, QEInput input) {
        try {
            Files.write(new File(this.getDirectory(), fileName).toPath(), input.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
