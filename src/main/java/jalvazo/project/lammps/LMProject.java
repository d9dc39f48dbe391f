package jalvazo.project.lammps;

import jalvazo.input.lammps.LMInput;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.property.lammps.LMProjectProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// a LAMMPS calculation of a project: its input script (kept in the project folder), the files of a run and its property
public class LMProject extends SubProject {

    private static final String DIRECTORY_NAME = "lammps.tmp";

    private static final String INPUT_FILE_NAME = ".lammps.input";

    private static final String INP_FILE_NAME = "lammps.inp";

    private static final String DAT_FILE_NAME = "lammps.data";

    private static final String LOG_FILE_NAME = "lammps.log";

    private static final String ERR_FILE_NAME = "lammps.err";

    private static final String GPU_CONF_FILE_NAME = "gpu.conf";

    // the input made for a new calculation: Lennard-Jones (argon) MD at 300 K, energies every 10 steps
    private static final String DEFAULT_INPUT = String.join("\n",
            "# LAMMPS input: edit the pair style for your atoms (a potential file is taken from the project folder)",
            "units           metal",
            "atom_style      atomic",
            "boundary        p p p",
            "read_data       " + DAT_FILE_NAME,
            "pair_style      lj/cut 8.0",
            "pair_coeff      * * 0.0104 3.40",
            "neighbor        2.0 bin",
            "velocity        all create 300.0 4928459 dist gaussian",
            "timestep        0.001",
            "fix             1 all nvt temp 300.0 300.0 0.1",
            "thermo_style    custom step temp pe ke etotal enthalpy press",
            "thermo          10",
            "run             200");

    public static String nameOfGpuConfFile() {
        return GPU_CONF_FILE_NAME;
    }

    private LMInput input;

    private LMProjectProperty property;

    public LMProject(Project parent) {
        super(parent);

        this.input = null;
        this.property = null;
    }

    // the input script, read from the project folder (or the default one)
    public synchronized LMInput getInput() {
        if (this.input == null) {
            File file = new File(this.getDirectory(), INPUT_FILE_NAME);
            String text = DEFAULT_INPUT;
            try {
                if (file.isFile()) {
                    text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.input = new LMInput(text);
        }

        return this.input;
    }

    public synchronized boolean saveInput() {
        try {
            Files.writeString(new File(this.getDirectory(), INPUT_FILE_NAME).toPath(), this.getInput().toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized LMProjectProperty getProperty() {
        if (this.property == null) {
            this.property = new LMProjectProperty(this.getDirectoryPath());
        }

        return this.property;
    }

    // the working folder of the calculation in the project folder (not downloaded while offline)
    public String getTemporaryDirectoryName() {
        return DIRECTORY_NAME;
    }

    // the input and data files written for a run
    public String getTemporaryInpFileName() {
        return INP_FILE_NAME;
    }

    public String getTemporaryDatFileName() {
        return DAT_FILE_NAME;
    }

    public String getLogFileName() {
        return LOG_FILE_NAME;
    }

    public String getErrFileName() {
        return ERR_FILE_NAME;
    }

    public String getGpuConfFileName() {
        return nameOfGpuConfFile();
    }
}
