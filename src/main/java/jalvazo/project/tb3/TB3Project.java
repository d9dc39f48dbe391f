package jalvazo.project.tb3;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.tb3.TB3ProjectProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The ThreeBodyTB part of a project: a QE-style input per TB3InputMode, kept as tb3.MODE.in in the project folder.
 * The SCF input holds the structure, which the other inputs share, and which follows the project's atoms.
 */
public class TB3Project extends SubProject {

    private static final String PREFIX = "tb3";

    // the name of a file of the calculations: the prefix and the suffix
    public static String getPrefixedName(String suffix) {
        return PREFIX + (suffix == null ? "" : suffix);
    }

    private Map<TB3InputMode, QEInput> inputs;

    private TB3InputMode inputMode;

    private List<TB3InputModeChanged> onInputModeChanged;

    private TB3ProjectProperty property;

    public TB3Project(Project parent) {
        super(parent);
        this.inputs = null;
        this.inputMode = TB3InputMode.SCF;
        this.onInputModeChanged = new ArrayList<>();
        this.property = null;
    }

    public String getJuliaFileName(String ext) {
        return getPrefixedName("." + ext + ".jl");
    }

    public String getLogFileName(String ext) {
        return getPrefixedName(".log." + ext);
    }

    public String getErrFileName(String ext) {
        return getPrefixedName(".err." + ext);
    }

    // the inputs: read from the project folder, else made from the atoms
    private synchronized void makeInputs() {
        if (this.inputs != null) {
            return;
        }

        File directory = this.getDirectory();
        QEInput scfInput = readInput(new File(directory, TB3InputMode.SCF.getFileName()));
        boolean saved = scfInput != null;
        if (scfInput == null) {
            scfInput = this.newScfInput();
        }

        this.inputs = new EnumMap<>(TB3InputMode.class);
        this.inputs.put(TB3InputMode.SCF, scfInput);
        for (TB3InputMode mode : TB3InputMode.values()) {
            if (mode != TB3InputMode.SCF) {
                this.inputs.put(mode, makeInput(scfInput, saved ? new File(directory, mode.getFileName()) : null, input -> setupMode(input, mode)));
            }
        }
        this.syncInput(scfInput);
    }

    private QEInput newScfInput() {
        QEInput input = new QEInput();
        input.setCell(this.getCell());

        QENamelist control = input.getNamelist("CONTROL");
        control.setValue(QEValueBase.getInstance("calculation", "'" + TB3InputMode.SCF.getCalculation() + "'"));
        control.setValue(QEValueBase.getInstance("prefix", "'" + PREFIX + "'"));

        QENamelist system = input.getNamelist("SYSTEM");
        system.setValue(QEValueBase.getInstance("nspin", 1));
        system.setValue(QEValueBase.getInstance("degauss", 0.01));

        QENamelist electrons = input.getNamelist("ELECTRONS");
        electrons.setValue(QEValueBase.getInstance("conv_thr", 2.0e-5));
        electrons.setValue(QEValueBase.getInstance("electron_maxstep", 100));
        electrons.setValue(QEValueBase.getInstance("mixing_beta", 0.5));

        setupKGrid(input);
        return input;
    }

    // the values that make an input (made from the SCF input) the input of the mode
    private static void setupMode(QEInput input, TB3InputMode mode) {
        input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("calculation", "'" + mode.getCalculation() + "'"));
        if (mode == TB3InputMode.OPTIMIZ) {
            input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("nstep", 50));
            input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("etot_conv_thr", 1.0e-3));
            input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("forc_conv_thr", 2.0e-3));

        } else if (mode == TB3InputMode.DOS) {
            QEKPoints kPoints = input.getCard(QEKPoints.class);
            int[] kGrid = kPoints.getKGrid();
            kPoints.setKGrid(new int[] { 2 * kGrid[0], 2 * kGrid[1], 2 * kGrid[2] });
        }
    }

    // the inputs follow the latest change: an input's structure goes to the atoms, or the atoms to the inputs
    public void resolveInputs() {
        QEInput scfInput = null;
        synchronized (this) {
            this.makeInputs();
            scfInput = this.inputs.get(TB3InputMode.SCF);
        }
        this.resolveInput(scfInput);
    }

    public QEInput getTB3Input(TB3InputMode mode) {
        if (mode == null) {
            return null;
        }
        this.resolveInputs();
        synchronized (this) {
            return this.inputs.get(mode);
        }
    }

    // the mode whose input is shown (and run first)
    public synchronized TB3InputMode getInputMode() {
        return this.inputMode;
    }

    public QEInput getTB3InputCurrent() {
        return this.getTB3Input(this.getInputMode());
    }

    public void setInputMode(TB3InputMode inputMode) {
        List<TB3InputModeChanged> listeners = null;
        synchronized (this) {
            if (inputMode == null || inputMode == this.inputMode) {
                return;
            }
            this.inputMode = inputMode;
            listeners = new ArrayList<>(this.onInputModeChanged);
        }
        for (TB3InputModeChanged listener : listeners) {
            listener.onInputModeChanged(inputMode);
        }
    }

    public synchronized void addOnInputModeChanged(TB3InputModeChanged listener) {
        if (listener != null) {
            this.onInputModeChanged.add(listener);
        }
    }

    public synchronized void removeOnInputModeChanged(TB3InputModeChanged listener) {
        this.onInputModeChanged.remove(listener);
    }

    // writes every input into the project folder
    public boolean saveTB3Inputs() {
        for (TB3InputMode mode : TB3InputMode.values()) {
            if (!this.saveInput(mode.getFileName(), this.getTB3Input(mode))) {
                return false;
            }
        }
        return true;
    }

    // the results of the calculations, read from the project folder
    public synchronized TB3ProjectProperty getProperty() {
        String path = this.getDirectoryPath();
        if (this.property == null || !this.property.getDirectoryPath().equals(path)) {
            this.property = new TB3ProjectProperty(path);
        }
        return this.property;
    }
}
