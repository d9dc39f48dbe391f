/*
 * Holds the fixed names of the files sannp uses in the project folder, and builds the name of each
 * step's file by adding an extension. The project input is read once from .input.nnp and cached,
 * and saveNNPInput writes that same cached object back, so edits made to the object returned by
 * getNNPInput are what get saved. getNNPBehler joins the element names of the structure and of the
 * training data with three values from that input. The property object is also made lazily, and
 * the latest running type is kept in its status as an enum name.
 */
package jalvazo.project.nnp;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// the NNP calculation of a project: the files that sannp reads and writes in the project folder
public class NNPProject extends SubProject {

    /**
     * In this class it is read only by getNNPBehler, for the element names of its frames.
     */
    private static final String TRAIN_FILE_NAME = "nnp.train.data";

    private static final String TEST_FILE_NAME = "nnp.test.data";

    private static final String INP_FILE_NAME = "input.nnp";

    // the input of the project, kept apart from the input of a step
    private static final String PROJECT_INP_FILE_NAME = ".input.nnp";

    private static final String BEHLER_FILE_NAME = "behler.nnp";

    private static final String LOG_FILE_NAME = "log.nnp";

    private static final String ERR_FILE_NAME = "err.nnp";

    private static final String EXIT_FILE_NAME = "exit.nnp";

    private static final String GPU_CONF_FILE_NAME = "gpu.conf.nnp";

    private static final String CLASSICAL_FILE_NAME = "classical.nnp";

    private static final String CLASSICAL_CSV_FILE_NAME = "classical.nnp.csv";

    private static final String DATA_FILE_NAME = "data.nnp";

    private static final String DATA_E_FILE_NAME = "dataE.nnp";

    private static final String DATA_Q_FILE_NAME = "dataQ.nnp";

    private static final String GDIST_FILE_NAME = "gdist.nnp";

    private static final String TESTED_FILE_NAME = "tested.nnp";

    /**
     * Static, so the name can be had without a project; it returns the same value as
     * getGpuConfFileName.
     */
    public static String nameOfGpuConfFile() {
        return GPU_CONF_FILE_NAME;
    }

    private NNPProjectProperty property;

    /**
     * Null until the first getNNPInput; after that this one object is returned, and it is the
     * object that gets saved.
     */
    private NNPInput input;

    public NNPProject(Project parent) {
        super(parent);

        this.property = null;
        this.input = null;
    }

    // the input kept in the project folder, or the default one
    public synchronized NNPInput getNNPInput() {
        // The file is read only on the first call, so later changes to it on disk are not seen by
        // this object.
        if (this.input == null) {
            File file = new File(this.getDirectory(), PROJECT_INP_FILE_NAME);
            try {
                // A missing file leaves the input null, and a failed read does the same through
                // the catch, so both cases end in the default input below.
                if (file.isFile()) {
                    this.input = new NNPInput(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (this.input == null) {
                this.input = new NNPInput();
            }
        }

        return this.input;
    }

    /**
     * Writes the cached input over .input.nnp, or the default input if none was loaded; false when
     * writing fails, e.g. when the project folder does not exist.
     */
    public boolean saveNNPInput() {
        try {
            Files.writeString(new File(this.getDirectory(), PROJECT_INP_FILE_NAME).toPath(), this.getNNPInput().toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // symmetry functions for the elements of the structure and of the training data, as the input sets them
    public NNPBehler getNNPBehler() {
        // Names keep the order in which they first appear, the structure's atoms first, and
        // contains() drops duplicates.
        List<String> elements = new ArrayList<>();
        Cell cell = this.getCell();
        // No structure counts as no atoms.
        for (Atom atom : cell == null ? new Atom[0] : cell.listAtoms(true)) {
            if (atom != null && atom.getName() != null && !elements.contains(atom.getName())) {
                elements.add(atom.getName());
            }
        }

        File trainFile = new File(this.getDirectory(), TRAIN_FILE_NAME);
        if (trainFile.isFile()) {
            try (BufferedReader reader = Files.newBufferedReader(trainFile.toPath(), StandardCharsets.UTF_8)) {
                String line = null;
                // Each frame is a count line, three lines that are skipped, then one line per atom
                // whose first word is the element; a blank line where a count is expected ends the
                // scan. E.g. a frame "2", three lines, "H ...", "O ..." adds H and O.
                while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                    int numAtoms = Integer.parseInt(line.trim().split("\\s+")[0]);
                    // The null check ends the frame when the file ends early.
                    for (int i = 0; i < 3 + numAtoms && line != null; i++) {
                        line = reader.readLine();
                        String name = i < 3 || line == null ? null : line.trim().split("\\s+")[0];
                        if (name != null && !name.isEmpty() && !elements.contains(name)) {
                            elements.add(name);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A count that is not an integer ends the scan here, and the elements found so far
                // are kept.
                e.printStackTrace();
            }
        }

        NNPInput input = this.getNNPInput();
        // A value missing from the namelist falls back to a default: rcutBehler 6.0, numRadial 4,
        // numAngular 2.
        QEValue rcut = input.getNamelist().getValue("rcutBehler");
        QEValue numRadial = input.getNamelist().getValue("numRadial");
        QEValue numAngular = input.getNamelist().getValue("numAngular");
        return new NNPBehler(elements, rcut == null ? 6.0 : rcut.getRealValue(), numRadial == null ? 4 : numRadial.getIntegerValue(),
                numAngular == null ? 2 : numAngular.getIntegerValue());
    }

    /**
     * Maps the name saved in the status back to the enum; null when there is no status, no saved
     * type, or a name that matches no constant.
     */
    public NNPRunningType getLatestRunningType() {
        NNPProjectStatus status = this.getProperty().getStatus();
        String name = status == null ? null : status.getLatestType();
        for (NNPRunningType type : NNPRunningType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The enum is stored by its name, the form getLatestRunningType reads back, and the status is
     * saved at once.
     */
    public void setLatestRunningType(NNPRunningType type) {
        NNPProjectProperty property = this.getProperty();
        property.getStatus().setLatestType(type == null ? null : type.name());
        property.saveStatus();
    }

    /**
     * Made on first use from the project folder path and the CSV name of the classical potential.
     */
    public synchronized NNPProjectProperty getProperty() {
        if (this.property == null) {
            this.property = new NNPProjectProperty(this.getDirectoryPath(), CLASSICAL_CSV_FILE_NAME);
        }

        return this.property;
    }

    public String getTrainFileName() {
        return TRAIN_FILE_NAME;
    }

    public String getTestFileName() {
        return TEST_FILE_NAME;
    }

    // the input and symmetry-function files that sannp reads
    public String getRealInpFileName() {
        return INP_FILE_NAME;
    }

    public String getRealBehlerFileName() {
        return BEHLER_FILE_NAME;
    }

    // the input of a step, copied to the real input before the step runs (e.g. "input.nnp.train")
    public String getInpFileName(String ext) {
        return ext == null || ext.isEmpty() ? INP_FILE_NAME : INP_FILE_NAME + "." + ext;
    }

    /**
     * Works like getInpFileName: a null or empty ext gives "log.nnp", and "train" gives
     * "log.nnp.train".
     */
    public String getLogFileName(String ext) {
        return ext == null || ext.isEmpty() ? LOG_FILE_NAME : LOG_FILE_NAME + "." + ext;
    }

    public String getErrFileName(String ext) {
        return ext == null || ext.isEmpty() ? ERR_FILE_NAME : ERR_FILE_NAME + "." + ext;
    }

    public String getExitFileName() {
        return EXIT_FILE_NAME;
    }

    public String getGpuConfFileName() {
        return GPU_CONF_FILE_NAME;
    }

    // the fitted classical (LJ-like) potential: its parameters, and its curves as CSV
    public String getClassicalFileName() {
        return CLASSICAL_FILE_NAME;
    }

    public String getClassicalCsvFileName() {
        return CLASSICAL_CSV_FILE_NAME;
    }

    // scaling of the symmetry functions, energy and charge networks, distribution of symmetry functions
    public String getDataFileName() {
        return DATA_FILE_NAME;
    }

    public String getDataEFileName() {
        return DATA_E_FILE_NAME;
    }

    public String getDataQFileName() {
        return DATA_Q_FILE_NAME;
    }

    public String getGdistFileName() {
        return GDIST_FILE_NAME;
    }

    // reference and predicted values of the tested data, e.g. "tested.nnp.energy"
    public String getTestedFileName(String ext) {
        return ext == null || ext.isEmpty() ? TESTED_FILE_NAME : TESTED_FILE_NAME + "." + ext;
    }
}
