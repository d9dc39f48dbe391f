package jalvazo.project.qe;

// the inputs of a QE project: the geometry input and the inputs of each kind of calculation sharing its structure
public enum QEInputMode {

    Geometry("geometry", "scf", "Geometry"),

    SCF("scf", "scf", "SCF"),

    Optimiz("opt", "relax", "Optimization"),

    MD("md", "md", "MD"),

    DOS("dos", "nscf", "DOS"),

    Band("band", "bands", "Band"),

    TDDFT("tddft", "scf", "TDDFT"),

    XAFS("xafs", "scf", "XAFS"),

    GIPAW("gipaw", "scf", "GIPAW"),

    Phonon("phonon", "scf", "Phonon"),

    PhDisp("phdisp", "scf", "Phonon Dispersion"),

    NEB("neb", "scf", "NEB");

    private String fileKey;

    private String calculation;

    private String label;

    private QEInputMode(String fileKey, String calculation, String label) {
        this.fileKey = fileKey;
        this.calculation = calculation;
        this.label = label;
    }

    // the name of the input file in the project folder
    public String getFileName() {
        return "espresso." + this.fileKey + ".in";
    }

    // the value of calculation in &CONTROL of pw.x for the mode
    public String getCalculation() {
        return this.calculation;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
