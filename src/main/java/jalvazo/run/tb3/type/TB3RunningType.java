package jalvazo.run.tb3.type;

import jalvazo.com.path.JuliaPath;
import jalvazo.input.qe.QEInput;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3InputMode;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.parser.tb3.TB3LogParser;
import jalvazo.run.parser.tb3.TB3OptParser;
import jalvazo.run.parser.tb3.TB3ScfParser;
import jalvazo.run.tb3.TB3InputEditor;
import jalvazo.run.tb3.TB3PostOperation;
import jalvazo.run.tb3.TB3PreOperation;
import jalvazo.run.tb3.TB3RunningCondition;
import jalvazo.run.tb3.julia.TB3JuliaWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// the jobs of ThreeBodyTB: a Julia script (one step) on the input of the mode, its log read by the SCF or relax parser
public enum TB3RunningType {

    SCF(TB3InputMode.SCF),

    OPTIMIZ(TB3InputMode.OPTIMIZ),

    DOS(TB3InputMode.DOS),

    BAND(TB3InputMode.BAND);

    // the job of the mode the project shows
    public static TB3RunningType getRunningType(TB3Project project) {
        TB3InputMode inputMode = project == null ? null : project.getInputMode();
        for (TB3RunningType type : values()) {
            if (type.inputMode == inputMode) {
                return type;
            }
        }
        return null;
    }

    private TB3InputMode inputMode;

    private TB3RunningType(TB3InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public TB3InputMode getInputMode() {
        return this.inputMode;
    }

    // the key of the names of the script, log and error files
    public String getFileKey() {
        return this.inputMode.getFileKey();
    }

    // the command of each step: julia (with threads for more processes) on the script of the step
    public List<String[]> getUnixCommandList(TB3Project project, String numProcs) {
        return this.getCommandList(project, numProcs, "julia");
    }

    // the same, with julia in the folder of the Julia setting (if set), for this machine
    public List<String[]> getLocalCommandList(TB3Project project, int numProcs) {
        String path = JuliaPath.getInstance().getPath();
        return this.getCommandList(project, Integer.toString(numProcs), path == null ? "julia" : new File(path, "julia").getPath());
    }

    private List<String[]> getCommandList(TB3Project project, String numProcs, String julia) {
        List<String[]> commands = new ArrayList<>();
        if (project != null) {
            String script = project.getJuliaFileName(this.getFileKey());
            boolean threads = numProcs != null && numProcs.matches("\\d+") && Integer.parseInt(numProcs) > 1;
            commands.add(threads ? new String[] { julia, "--threads=" + numProcs, script } : new String[] { julia, script });
        }
        return commands;
    }

    // a step runs on an input with atoms in a lattice of a volume
    public List<TB3RunningCondition> getConditionList() {
        List<TB3RunningCondition> conditions = new ArrayList<>();
        conditions.add((project, input) -> input != null && input.numAtoms() > 0 && isLatticeAvailable(input.getLattice()));
        return conditions;
    }

    private static boolean isLatticeAvailable(double[][] a) {
        double volume = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        return Math.abs(volume) > 1.0e-6;
    }

    // the step runs on a copy of the job's input (the project's input stays as it is)
    public List<TB3InputEditor> getInputEditorList(TB3Project project) {
        List<TB3InputEditor> editors = new ArrayList<>();
        editors.add(input -> {
            try {
                return input == null ? null : new QEInput(input.toString());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        });
        return editors;
    }

    public List<TB3JuliaWriter> getJuliaWriterList(TB3Project project) {
        List<TB3JuliaWriter> writers = new ArrayList<>();
        writers.add(project == null ? null : new TB3JuliaWriter(project, this));
        return writers;
    }

    public List<String> getLogNameList(TB3Project project) {
        List<String> names = new ArrayList<>();
        names.add(project == null ? null : project.getLogFileName(this.getFileKey()));
        return names;
    }

    public List<String> getErrNameList(TB3Project project) {
        List<String> names = new ArrayList<>();
        names.add(project == null ? null : project.getErrFileName(this.getFileKey()));
        return names;
    }

    // the log of the step: SCF iterations, and the relaxation steps of an optimization
    public List<TB3LogParser> getParserList(TB3Project project) {
        List<TB3LogParser> parsers = new ArrayList<>();
        TB3ProjectProperty property = project == null ? null : project.getProperty();
        if (property != null && this == OPTIMIZ) {
            TB3OptParser parser = new TB3OptParser(property);
            parser.setGeometryOptionFromCell(project.getCell());
            parsers.add(parser);
        } else {
            parsers.add(property == null ? null : new TB3ScfParser(property));
        }
        return parsers;
    }

    // a step starts: the results of its kind are forgotten, and it is calculating
    public List<TB3PreOperation> getPreList() {
        List<TB3PreOperation> operations = new ArrayList<>();
        operations.add((project, input) -> {
            TB3ProjectProperty property = project.getProperty();
            property.getScfData().clearScfData();
            property.saveScfData();
            if (this == OPTIMIZ) {
                property.getOptList().clearGeometries();
                property.saveOptList();
            }
            property.getStatus().startCalculation(this == OPTIMIZ);
            property.saveStatus();
        });
        return operations;
    }

    // a step has ended: it is counted
    public List<TB3PostOperation> getPostList() {
        List<TB3PostOperation> operations = new ArrayList<>();
        operations.add((project, input) -> {
            TB3ProjectProperty property = project.getProperty();
            property.getStatus().endCalculation();
            property.saveStatus();
        });
        return operations;
    }

    // the job has ended: nothing is calculating any more
    public void setProjectStatus(TB3Project project) {
        TB3ProjectProperty property = project == null ? null : project.getProperty();
        if (property != null) {
            property.getStatus().stopCalculation();
            property.saveStatus();
        }
    }

    @Override
    public String toString() {
        return this.inputMode.toString();
    }
}
