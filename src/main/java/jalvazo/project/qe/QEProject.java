/*
 * Keeps one QEInput per QEInputMode in an EnumMap that is built on first use. The geometry input
 * comes from the project folder, else from the parent's related file, else from defaults set up
 * with getCell(). Each other mode's input is made from the geometry input through makeInput, with
 * setupMode applying that mode's settings. Every public read goes through resolveInputs, which
 * builds the map if needed and then passes the geometry input to resolveInput. The selected mode
 * and the listener list are guarded by the instance lock, and listeners are called outside it.
 */
package jalvazo.project.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.qe.QEProjectProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The Quantum ESPRESSO part of a project: an input per QEInputMode, kept as espresso.MODE.in in the project folder.
 * The geometry input holds the structure, which the other inputs share, and which follows the project's atoms.
 */
public class QEProject extends SubProject {

    /**
     * Null until makeInputs runs; in the code here it is set only once, with an entry for every
     * mode.
     */
    private Map<QEInputMode, QEInput> inputs;

    /**
     * Starts as SCF, not Geometry.
     */
    private QEInputMode inputMode;

    private List<Consumer<QEInputMode>> onInputModeChanged;

    private QEProjectProperty property;

    public QEProject(Project parent) {
        super(parent);
        this.inputs = null;
        this.inputMode = QEInputMode.SCF;
        this.onInputModeChanged = new ArrayList<>();
        this.property = null;
    }

    // the inputs: read from the project folder, else made from the file the project came from, else from the atoms
    private synchronized void makeInputs() {
        // Later calls return here, so the folder and the related file are looked up at most once
        // per instance.
        if (this.inputs != null) {
            return;
        }

        File directory = this.getDirectory();
        QEInput geometryInput = readInput(new File(directory, QEInputMode.Geometry.getFileName()));
        // Records whether the geometry input came from the project folder. Only then is each other
        // mode handed its own file in that folder; otherwise makeInput gets null for the file.
        boolean saved = geometryInput != null;
        String relatedPath = this.getParent().getRelatedFilePath();
        // The related file is tried only when the folder has no geometry input and the parent
        // reports a path.
        if (geometryInput == null && relatedPath != null) {
            geometryInput = readInput(new File(relatedPath));
        }
        if (geometryInput == null) {
            geometryInput = this.newGeometryInput();
        }

        this.inputs = new EnumMap<>(QEInputMode.class);
        this.inputs.put(QEInputMode.Geometry, geometryInput);
        for (QEInputMode mode : QEInputMode.values()) {
            if (mode != QEInputMode.Geometry) {
                // The lambda captures this iteration's mode, so each input gets its own mode's
                // settings; setupMode is handed to makeInput rather than run here.
                this.inputs.put(mode, makeInput(geometryInput, saved ? new File(directory, mode.getFileName()) : null, input -> setupMode(input, mode)));
            }
        }
        // Runs only after every mode has its entry in the map.
        this.syncInput(geometryInput);
    }

    private QEInput newGeometryInput() {
        QEInput input = new QEInput();
        input.setCell(this.getCell());

        QENamelist control = input.getNamelist("CONTROL");
        // String values carry their single quotes as they appear in a namelist, while numbers and
        // booleans are passed as Java values.
        control.setValue(QEValueBase.getInstance("calculation", "'scf'"));
        control.setValue(QEValueBase.getInstance("prefix", "'espresso'"));
        control.setValue(QEValueBase.getInstance("outdir", "'./out'"));
        control.setValue(QEValueBase.getInstance("tprnfor", true));
        control.setValue(QEValueBase.getInstance("tstress", true));

        QENamelist system = input.getNamelist("SYSTEM");
        system.setValue(QEValueBase.getInstance("ecutwfc", 25.0));
        system.setValue(QEValueBase.getInstance("ecutrho", 225.0));
        system.setValue(QEValueBase.getInstance("occupations", "'smearing'"));
        system.setValue(QEValueBase.getInstance("smearing", "'mv'"));
        system.setValue(QEValueBase.getInstance("degauss", 0.01));

        QENamelist electrons = input.getNamelist("ELECTRONS");
        electrons.setValue(QEValueBase.getInstance("conv_thr", 1.0e-6));
        electrons.setValue(QEValueBase.getInstance("mixing_beta", 0.4));

        setupKGrid(input);
        return input;
    }

    // the values that make an input (made from the geometry input) the input of the mode
    private static void setupMode(QEInput input, QEInputMode mode) {
        // Every mode gets its calculation value, including modes with no branch below; for
        // example, Band gives 'bands' and TDDFT keeps 'scf'.
        input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("calculation", "'" + mode.getCalculation() + "'"));
        if (mode == QEInputMode.Optimiz) {
            input.getNamelist("IONS").setValue(QEValueBase.getInstance("ion_dynamics", "'bfgs'"));

        } else if (mode == QEInputMode.MD) {
            input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("nstep", 50));
            input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("dt", 20.0));
            input.getNamelist("IONS").setValue(QEValueBase.getInstance("ion_dynamics", "'verlet'"));

        } else if (mode == QEInputMode.DOS) {
            QENamelist system = input.getNamelist("SYSTEM");
            // The smearing settings are removed because the DOS input switches occupations to
            // tetrahedra.
            system.removeValue("smearing");
            system.removeValue("degauss");
            system.setValue(QEValueBase.getInstance("occupations", "'tetrahedra'"));
            QEKPoints kPoints = input.getCard(QEKPoints.class);
            int[] kGrid = kPoints.getKGrid();
            // Doubles the grid the input carries in each direction; for example, 4x4x2 becomes
            // 8x8x4.
            kPoints.setKGrid(new int[] { 2 * kGrid[0], 2 * kGrid[1], 2 * kGrid[2] });
            kPoints.setAutomatic();
        }
    }

    // the inputs follow the latest change: an input's structure goes to the atoms, or the atoms to the inputs
    public void resolveInputs() {
        QEInput geometryInput = null;
        // Building the map and reading the geometry input happen under the lock; resolveInput is
        // then called without holding it.
        synchronized (this) {
            this.makeInputs();
            geometryInput = this.inputs.get(QEInputMode.Geometry);
        }
        this.resolveInput(geometryInput);
    }

    public QEInput getQEInput(QEInputMode mode) {
        // A null mode returns null before the inputs are built or resolved.
        if (mode == null) {
            return null;
        }
        this.resolveInputs();
        synchronized (this) {
            // Returns the map's own object, so changes made to it stay in the project and are what
            // saveQEInputs writes.
            return this.inputs.get(mode);
        }
    }

    public QEInput getQEInputGeometry() {
        return this.getQEInput(QEInputMode.Geometry);
    }

    public QEInput getQEInputScf() {
        return this.getQEInput(QEInputMode.SCF);
    }

    public QEInput getQEInputOptimiz() {
        return this.getQEInput(QEInputMode.Optimiz);
    }

    public QEInput getQEInputMd() {
        return this.getQEInput(QEInputMode.MD);
    }

    public QEInput getQEInputDos() {
        return this.getQEInput(QEInputMode.DOS);
    }

    public QEInput getQEInputBand() {
        return this.getQEInput(QEInputMode.Band);
    }

    public QEInput getQEInputTddft() {
        return this.getQEInput(QEInputMode.TDDFT);
    }

    public QEInput getQEInputXafs() {
        return this.getQEInput(QEInputMode.XAFS);
    }

    public QEInput getQEInputGipaw() {
        return this.getQEInput(QEInputMode.GIPAW);
    }

    public QEInput getQEInputPhonon() {
        return this.getQEInput(QEInputMode.Phonon);
    }

    public QEInput getQEInputPhDisp() {
        return this.getQEInput(QEInputMode.PhDisp);
    }

    public QEInput getQEInputNeb() {
        return this.getQEInput(QEInputMode.NEB);
    }

    // the mode whose input is shown and run
    public synchronized QEInputMode getInputMode() {
        return this.inputMode;
    }

    public QEInput getQEInputCurrent() {
        return this.getQEInput(this.getInputMode());
    }

    public void setInputMode(QEInputMode inputMode) {
        List<Consumer<QEInputMode>> listeners = null;
        synchronized (this) {
            // Setting null or the current mode changes nothing and tells no listener.
            if (inputMode == null || inputMode == this.inputMode) {
                return;
            }
            this.inputMode = inputMode;
            // Listeners are copied under the lock and called after it is released, so a listener
            // may add or remove listeners, or call back into the project, without disturbing this
            // loop.
            listeners = new ArrayList<>(this.onInputModeChanged);
        }
        for (Consumer<QEInputMode> listener : listeners) {
            listener.accept(inputMode);
        }
    }

    public synchronized void addOnInputModeChanged(Consumer<QEInputMode> listener) {
        // Null is ignored; a listener added twice is called twice, and each
        // removeOnInputModeChanged call takes away one occurrence.
        if (listener != null) {
            this.onInputModeChanged.add(listener);
        }
    }

    public synchronized void removeOnInputModeChanged(Consumer<QEInputMode> listener) {
        this.onInputModeChanged.remove(listener);
    }

    // writes every input into the project folder
    public boolean saveQEInputs() {
        // Stops at the first mode whose saveInput fails, going in declaration order from Geometry,
        // so the modes after it are not written in that call.
        this.resolveInputs();
        for (QEInputMode mode : QEInputMode.values()) {
            // getQEInput resolves the inputs again for each mode.
            if (!this.saveInput(mode.getFileName(), this.getQEInput(mode))) {
                return false;
            }
        }
        return true;
    }

    // the results of the calculations, read from the project folder
    public synchronized QEProjectProperty getProperty() {
        String path = this.getDirectoryPath();
        // The property is rebuilt whenever getDirectoryPath differs from the path it was made for,
        // so results are always read from the current folder.
        if (this.property == null || !this.property.getDirectoryPath().equals(path)) {
            this.property = new QEProjectProperty(path);
        }
        return this.property;
    }
}
