package jalvazo.project.tb3;

// the inputs of a ThreeBodyTB project, one per kind of calculation, sharing the structure of the SCF input
public enum TB3InputMode {

    SCF("scf", "scf", "SCF"),

    OPTIMIZ("opt", "vc-relax", "Optimization"),

    DOS("dos", "nscf", "DOS"),

    BAND("band", "bands", "Band");

    private String fileKey;

    private String calculation;

    private String label;

    private TB3InputMode(String fileKey, String calculation, String label) {
        this.fileKey = fileKey;
        this.calculation = calculation;
        this.label = label;
    }

    // the key of the mode in the names of its files (input, Julia script, log)
    public String getFileKey() {
        return this.fileKey;
    }

    // the name of the input file in the project folder
    public String getFileName() {
        return TB3Project.getPrefixedName("." + this.fileKey + ".in");
    }

    // the value of calculation in &CONTROL for the mode
    public String getCalculation() {
        return this.calculation;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
