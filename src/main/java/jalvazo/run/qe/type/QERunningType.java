/*
 * Lists the QE job kinds, each bound to one input mode. getRunningType goes from a project's mode
 * back to its kind by comparing references. getSteps makes copies of the project's inputs, with
 * pseudo_dir set, and turns them into an ordered list of {program, input file name, input text}
 * steps, which QERunningNode runs in order. The steps after pw.x share the prefix and outdir read
 * from the main input's CONTROL namelist, so they work on the data that pw.x saved. Log and error
 * file names come from the input names.
 */
package jalvazo.run.qe.type;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.qe.QEInputMode;
import jalvazo.project.qe.QEProject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// the jobs of QE: each runs the programs of its input mode on the project's inputs, one step after another.
public enum QERunningType {

    SCF(QEInputMode.SCF),

    OPTIMIZ(QEInputMode.Optimiz),

    MD(QEInputMode.MD),

    DOS(QEInputMode.DOS),

    BAND(QEInputMode.Band),

    TDDFT(QEInputMode.TDDFT),

    XAFS(QEInputMode.XAFS),

    GIPAW(QEInputMode.GIPAW),

    PHONON(QEInputMode.Phonon),

    PHDISP(QEInputMode.PhDisp),

    NEB(QEInputMode.NEB);

    /**
     * This is the program name of each pw.x step. QERunningNode compares a step's program with it
     * to decide whether to parse the output.
     */
    public static final String PW = "pw.x";

    // the job of the mode the project shows (null for the geometry)
    public static QERunningType getRunningType(QEProject project) {
        // Returns the first constant whose mode is the same object as the project's; a null
        // project gives a null mode.
        QEInputMode inputMode = project == null ? null : project.getInputMode();
        for (QERunningType type : values()) {
            if (type.inputMode == inputMode) {
                return type;
            }
        }
        return null;
    }

    private QEInputMode inputMode;

    private QERunningType(QEInputMode inputMode) {
        this.inputMode = inputMode;
    }

    public QEInputMode getInputMode() {
        return this.inputMode;
    }

    // the log (output) file of a step's input file
    public static String getLogName(String inpName) {
        // Only a trailing ".in" is replaced: "scf.in" gives "scf.out", "dos.x.in" gives
        // "dos.x.out", and a name without it, such as "run", gives "run.out".
        return inpName.replaceFirst("\\.in$", "") + ".out";
    }

    /**
     * Same rule as getLogName with ".err": "scf.in" gives "scf.err".
     */
    public static String getErrName(String inpName) {
        return inpName.replaceFirst("\\.in$", "") + ".err";
    }

    // a copy of the input whose pseudopotentials are read from the folder (if not null)
    private static QEInput copyInput(QEInput input, String pseudoDir) {
        try {
            // The input is copied by reparsing its text, so setting pseudo_dir does not touch the
            // project's own input. If the parse fails, the result is null and getSteps returns an
            // empty list.
            QEInput copied = new QEInput(input.toString());
            if (pseudoDir != null) {
                // The folder is put in single quotes because it is a character value in the
                // namelist.
                copied.getNamelist("CONTROL").setValue(QEValueBase.getInstance("pseudo_dir", "'" + pseudoDir + "'"));
            }
            return copied;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The value is read from CONTROL; if CONTROL or the value is missing, defValue is returned.
     */
    private static String getValue(QEInput input, String name, String defValue) {
        QENamelist control = input.getNamelist("CONTROL");
        QEValue value = control == null ? null : control.getValue(name);
        return value == null ? defValue : value.getCharacterValue();
    }

    private static String[] step(String program, String inpName, String text) {
        return new String[] { program, inpName, text };
    }

    // the steps of the job: {program, input file name, input text}; pw.x reads its pseudopotentials from pseudoDir
    public List<String[]> getSteps(QEProject project, String pseudoDir) {
        List<String[]> steps = new ArrayList<>();
        // Both the input of this mode and the SCF input are copied for every kind. If either is
        // missing, the job has no steps.
        QEInput input = project == null ? null : copyInput(project.getQEInput(this.inputMode), pseudoDir);
        QEInput scfInput = project == null ? null : copyInput(project.getQEInputScf(), pseudoDir);
        if (input == null || scfInput == null) {
            return steps;
        }

        // If CONTROL sets neither value, files is "prefix = 'pwscf', outdir = './'". With prefix
        // si it becomes "prefix = 'si', outdir = './'". This text is pasted into the namelists of
        // the later programs.
        String files = "prefix = '" + getValue(input, "prefix", "pwscf") + "', outdir = '" + getValue(input, "outdir", "./") + "'";
        String inpName = this.inputMode.getFileName();
        switch (this) {
        case DOS:
        case BAND:
            // DOS and BAND first run the SCF input under the SCF mode's file name, then this
            // mode's pw.x input, then dos.x or bands.x on the same prefix and outdir.
            steps.add(step(PW, QEInputMode.SCF.getFileName(), scfInput.toString()));
            steps.add(step(PW, inpName, input.toString()));
            if (this == DOS) {
                steps.add(step("dos.x", "dos.x.in", "&DOS\n  " + files + ", fildos = 'espresso.dos'\n/\n"));
            } else {
                steps.add(step("bands.x", "bands.x.in", "&BANDS\n  " + files + ", filband = 'espresso.band'\n/\n"));
            }
            break;
        case TDDFT:
            // TDDFT runs pw.x, then turbo_lanczos.x with 500 iterations, then turbo_spectrum.x
            // from 0.0 to 3.5 in steps of 0.001.
            steps.add(step(PW, inpName, input.toString()));
            steps.add(step("turbo_lanczos.x", "turbo_lanczos.x.in", "&lr_input\n  " + files + "\n/\n&lr_control\n  itermax = 500\n/\n"));
            steps.add(step("turbo_spectrum.x", "turbo_spectrum.x.in", "&lr_input\n  " + files
                    + ", itermax0 = 500, itermax = 5000, start = 0.0, end = 3.5, increment = 0.001, epsil = 0.02\n/\n"));
            break;
        case XAFS:
            steps.add(step(PW, inpName, input.toString()));
            steps.add(step("xspectra.x", "xspectra.x.in", "&input_xspectra\n  calculation = 'xanes_dipole', "
                    + files + ", xiabs = 1, xepsilon(1) = 1.0, xepsilon(2) = 0.0, xepsilon(3) = 0.0\n/\n"
                    + "&plot\n  xnepoint = 300, xemin = -10.0, xemax = 30.0\n/\n&pseudos\n  filecore = 'Core.wfc'\n/\n&cut_occ\n/\n"
                    + "2 2 2 0 0 0\n"));
            break;
        case GIPAW:
            steps.add(step(PW, inpName, input.toString()));
            // gipaw.x takes the output folder as tmp_dir, so every "outdir" in files is renamed to
            // tmp_dir.
            steps.add(step("gipaw.x", "gipaw.x.in", "&inputgipaw\n  job = 'nmr', " + files.replace("outdir", "tmp_dir") + "\n/\n"));
            break;
        case PHONON:
        case PHDISP:
            // PHDISP runs ph.x on a 2×2×2 q grid (ldisp), then q2r.x and matdyn.x. PHONON runs
            // ph.x at the single q point 0.0 0.0 0.0, then dynmat.x. Both write to espresso.dyn,
            // and the line "phonons" heads the ph.x input.
            boolean disp = this == PHDISP;
            steps.add(step(PW, inpName, input.toString()));
            steps.add(step("ph.x", "ph.x.in", "phonons\n&inputph\n  " + files + ", fildyn = 'espresso.dyn', tr2_ph = 1.0d-14"
                    + (disp ? ", ldisp = .true., nq1 = 2, nq2 = 2, nq3 = 2\n/\n" : "\n/\n0.0 0.0 0.0\n")));
            if (disp) {
                steps.add(step("q2r.x", "q2r.x.in", "&input\n  fildyn = 'espresso.dyn', zasr = 'simple', flfrc = 'espresso.fc'\n/\n"));
                // matdyn.x reads the force constants that q2r.x wrote to espresso.fc and takes a
                // band-form path of 2 q points, with 20 points from 0 0 0 to 0.5 0 0.
                steps.add(step("matdyn.x", "matdyn.x.in", "&input\n  asr = 'simple', flfrc = 'espresso.fc', flfrq = 'espresso.freq', "
                        + "q_in_band_form = .true.\n/\n2\n0.0 0.0 0.0 20\n0.5 0.0 0.0 1\n"));
            } else {
                steps.add(step("dynmat.x", "dynmat.x.in", "&input\n  fildyn = 'espresso.dyn', asr = 'simple'\n/\n"));
            }
            break;
        case NEB:
            // The ATOMIC_POSITIONS block, from its keyword up to K_POINTS, is cut out of the pw.x
            // text and used as both the first and the last image. The rest becomes the engine
            // input. If ATOMIC_POSITIONS is missing, or K_POINTS is missing or comes before it
            // (end is then smaller than index), positions is empty and the whole text is the
            // engine input.
            String text = input.toString();
            int index = text.indexOf("ATOMIC_POSITIONS");
            int end = text.indexOf("K_POINTS");
            String positions = index < 0 || end < index ? "" : text.substring(index, end);
            String engine = index < 0 || end < index ? text : text.substring(0, index) + text.substring(end);
            steps.add(step("neb.x", "neb.x.in", "BEGIN\nBEGIN_PATH_INPUT\n&PATH\n  num_of_images = 3\n/\nEND_PATH_INPUT\n"
                    + "BEGIN_ENGINE_INPUT\n" + engine + "\nBEGIN_POSITIONS\nFIRST_IMAGE\n" + positions + "LAST_IMAGE\n" + positions
                    + "END_POSITIONS\nEND_ENGINE_INPUT\nEND\n"));
            break;
        default:
            // SCF, OPTIMIZ and MD run this mode's pw.x input as their only step.
            steps.add(step(PW, inpName, input.toString()));
            break;
        }

        return steps;
    }

    @Override
    public String toString() {
        // A kind shows under the name of its input mode.
        return this.inputMode.toString();
    }
}
