/*
 * Each constant holds two parallel arrays: exts names each step and options gives that step's
 * command option. Every list method returns one entry per step, in that order, so index i means
 * the same step across commands, conditions, editors, file names, parsers and pre-operations.
 * Callers such as NNPLambdaRunner depend on that alignment. Conditions and editors read or set the
 * namelist values withClassical, withCharge, trainCharge and insituTest. The pre-operations and
 * setProjectStatus bracket a job by setting and then clearing the Training or Testing calculating
 * flag, and updating its count.
 */
package jalvazo.run.nnp.type;

import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.run.nnp.NNPInputEditor;
import jalvazo.run.nnp.NNPPreOperation;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.nnp.NNPRunningCondition;
import jalvazo.run.parser.nnp.NNPLogParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// the jobs of NNP, each a list of steps of sannp: Training (classical potential, energy/force, charge), Testing (test)
public enum NNPRunningType {

    /**
     * three steps; e.g. step 2 has ext "train_q" and the same option "--train" as step 1, and
     * differs only by its condition and by the editor setting trainCharge to 1.
     */
    Training("Training", new String[] { "classical", "train", "train_q" }, new String[] { "--classical", "--train", "--train" }),

    /**
     * a single step, so each list of Testing has one entry.
     */
    Testing("Testing", new String[] { "test" }, new String[] { "--test" });

    private String label;

    /**
     * the step names; the project builds the input, log and error file names from them, and each
     * log parser gets one.
     */
    private String[] exts;

    /**
     * the command option of each step, at the same index as exts.
     */
    private String[] options;

    private NNPRunningType(String label, String[] exts, String[] options) {
        this.label = label;
        this.exts = exts;
        this.options = options;
    }

    /**
     * unset when the input, its namelist or the value is missing; otherwise set when the integer
     * value is non-zero.
     */
    private static boolean isSet(NNPInput input, String name) {
        QEValue value = input == null || input.getNamelist() == null ? null : input.getNamelist().getValue(name);
        return value != null && value.getIntegerValue() != 0;
    }

    public NNPInput getNNPInput(NNPProject project) {
        return project == null ? null : project.getNNPInput();
    }

    // the symmetry functions are written for training; testing reads them from the force field
    public NNPBehler getNNPBehler(NNPProject project) {
        return project == null || this != Training ? null : project.getNNPBehler();
    }

    /**
     * the same list as getUnixCommandList, but built with getCommand(false).
     */
    public List<String[]> getCommandList(int numProcesses, boolean usingGPU) {
        return this.createCommandList(numProcesses, usingGPU, false);
    }

    public List<String[]> getUnixCommandList(int numProcesses, boolean usingGPU) {
        return this.createCommandList(numProcesses, usingGPU, true);
    }

    /**
     * one command per option, each outside a queue and with the given process count; usingGPU
     * picks the NNP_GPU command type.
     */
    private List<String[]> createCommandList(int numProcesses, boolean usingGPU, boolean unixServer) {
        List<String[]> list = new ArrayList<>();
        for (String option : this.options) {
            NNPRunningCommand command = new NNPRunningCommand(usingGPU ? NNPRunningCommandType.NNP_GPU : NNPRunningCommandType.NNP);
            command.setQueue(false);
            command.setOption(option);
            command.setProcess(numProcesses);
            list.add(command.getCommand(unixServer));
        }
        return list;
    }

    public List<NNPRunningCondition> getConditionList() {
        List<NNPRunningCondition> list = new ArrayList<>();
        for (String ext : this.exts) {
            if ("classical".equals(ext)) {
                // the classical step runs only when withClassical is set.
                list.add(input -> isSet(input, "withClassical"));
            } else if ("train_q".equals(ext)) {
                // the charge step runs only when withCharge is set.
                list.add(input -> isSet(input, "withCharge"));
            } else {
                // every other step always runs.
                list.add(input -> true);
            }
        }
        return list;
    }

    public List<NNPInputEditor> getInputEditorList(NNPProject project) {
        return this.getInputEditorList(project, true);
    }

    // the input of each step: charges trained in train_q only; tested in each epoch only with the test data (withTest)
    public List<NNPInputEditor> getInputEditorList(NNPProject project, boolean withTest) {
        List<NNPInputEditor> list = new ArrayList<>();
        for (String ext : this.exts) {
            list.add(input -> {
                // the editor works on the result of input.copy(), and gives null when there is no
                // input or no copy.
                NNPInput editedInput = input == null ? null : input.copy();
                if (editedInput == null) {
                    return null;
                }

                // e.g. Training sets trainCharge to 0 for classical, 0 for train and 1 for
                // train_q.
                editedInput.getNamelist().setValue(QEValueBase.getInstance("trainCharge", "train_q".equals(ext) ? 1 : 0));
                File testFile = project == null ? null : new File(project.getDirectory(), project.getTestFileName());
                // insituTest is forced to 0 when withTest is false or the project's test file is
                // missing; otherwise the input keeps its own value.
                if (!withTest || testFile == null || !testFile.isFile()) {
                    editedInput.getNamelist().setValue(QEValueBase.getInstance("insituTest", 0));
                }
                return editedInput;
            });
        }
        return list;
    }

    public List<String> getInpNameList(NNPProject project) {
        List<String> list = new ArrayList<>();
        for (String ext : this.exts) {
            // a null project gives null names, but the list keeps one entry per step.
            list.add(project == null ? null : project.getInpFileName(ext));
        }
        return list;
    }

    public List<String> getLogNameList(NNPProject project) {
        List<String> list = new ArrayList<>();
        for (String ext : this.exts) {
            list.add(project == null ? null : project.getLogFileName(ext));
        }
        return list;
    }

    public List<String> getErrNameList(NNPProject project) {
        List<String> list = new ArrayList<>();
        for (String ext : this.exts) {
            list.add(project == null ? null : project.getErrFileName(ext));
        }
        return list;
    }

    public List<NNPLogParser> getParserList(NNPProject project) {
        NNPProjectProperty property = project == null ? null : project.getProperty();
        List<NNPLogParser> list = new ArrayList<>();
        for (String ext : this.exts) {
            // each parser gets the project property and its step's ext; a null project gives null
            // entries.
            list.add(property == null ? null : new NNPLogParser(property, ext));
        }
        return list;
    }

    // before each step: the job is marked as calculating
    public List<NNPPreOperation> getPreList() {
        List<NNPPreOperation> list = new ArrayList<>();
        // one identical pre-operation per step, so each running step sets the same flag again and
        // saves the status.
        for (int i = 0; i < this.exts.length; i++) {
            list.add((project, input) -> {
                NNPProjectProperty property = project == null ? null : project.getProperty();
                NNPProjectStatus status = property == null ? null : property.getStatus();
                if (status == null) {
                    return;
                }

                // the enum constant picks the flag: Training sets the train flag, Testing sets the
                // test flag.
                if (this == Training) {
                    status.setCalculatingTrain(true);
                } else {
                    status.setCalculatingTest(true);
                }
                property.saveStatus();
            });
        }
        return list;
    }

    // after the job: it is counted, and no longer calculating
    public void setProjectStatus(NNPProject project) {
        // a null project, property or status leaves nothing to do.
        NNPProjectProperty property = project == null ? null : project.getProperty();
        NNPProjectStatus status = property == null ? null : property.getStatus();
        if (status == null) {
            return;
        }

        // counted once per job, however many of its steps ran.
        if (this == Training) {
            status.setCalculatingTrain(false);
            status.updateTrainCount();
        } else {
            status.setCalculatingTest(false);
            status.updateTestCount();
        }
        property.saveStatus();
    }

    @Override
    public String toString() {
        // the label given to the constant, e.g. "Training".
        return this.label;
    }
}
