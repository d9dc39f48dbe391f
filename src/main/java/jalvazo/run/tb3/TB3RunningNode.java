/*
 * Runs the steps of a ThreeBodyTB job in order, using per-step lists from the running type that
 * are all read by the same index. For each step it checks the step's condition, edits a copy of
 * the input, writes the step's Julia script, clears old logs, runs the pre-operation, runs julia
 * through a JobDriver while a parser follows the log, and then runs the post-operation. The
 * project status records one running condition per step reached, and the finally block always sets
 * the final status.
 */
package jalvazo.run.tb3;

import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.path.JuliaPath;
import jalvazo.input.qe.QEInput;
import jalvazo.project.property.tb3.TB3ProjectStatus;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.parser.tb3.TB3LogParser;
import jalvazo.run.tb3.julia.TB3JuliaWriter;
import jalvazo.run.tb3.type.TB3RunningType;

import java.io.File;
import java.util.List;

// a ThreeBodyTB job on this machine: the Julia script of each step run by julia in the project folder, its log read
// while it runs
public final class TB3RunningNode extends RunningSubNode<TB3Project> {

    /**
     * Supplies every per-step list, the input mode and the final status; never null after
     * construction.
     */
    private TB3RunningType type;

    public TB3RunningNode(TB3Project project, TB3RunningType type) {
        super(project);

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        this.type = type;
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        TB3Project project = this.getProject();
        File directory = this.getDirectory(project);
        // A null input (no project folder, or nothing resolved for the type's mode) ends the run
        // before any status changes.
        QEInput input = directory == null ? null : new TB3FXInputFactory(this.type).getInput(project);
        if (input == null || !this.isAlive()) {
            return;
        }

        // Every list is indexed by the same i as commandList, so each must have at least as many
        // entries as commandList.
        List<String[]> commandList = this.type.getLocalCommandList(project, numThreads);
        List<TB3RunningCondition> conditionList = this.type.getConditionList();
        List<TB3InputEditor> editorList = this.type.getInputEditorList(project);
        List<TB3JuliaWriter> writerList = this.type.getJuliaWriterList(project);
        List<String> logNameList = this.type.getLogNameList(project);
        List<String> errNameList = this.type.getErrNameList(project);
        List<TB3LogParser> parserList = this.type.getParserList(project);
        List<TB3PreOperation> preList = this.type.getPreList();
        List<TB3PostOperation> postList = this.type.getPostList();

        TB3ProjectStatus status = project.getProperty().getStatus();
        status.clearRunningConditions();
        try {
            for (int i = 0; i < commandList.size() && this.isAlive(); i++) {
                boolean toRun = conditionList.get(i).toRun(project, input);
                status.addRunningCondition(toRun);
                QEInput editedInput = toRun ? editorList.get(i).editInput(input) : null;
                // A step is skipped, with no pre- or post-operation, when its condition is false,
                // its editor returns null or its script cannot be written.
                if (editedInput == null || writerList.get(i).writeJuliaScript(editedInput) == null) {
                    continue;
                }

                File logFile = new File(directory, logNameList.get(i));
                File errFile = new File(directory, errNameList.get(i));
                // The old logs are deleted before the parser starts, so it never reads a previous
                // run's output.
                this.deleteLogFiles(logFile, errFile);
                preList.get(i).operate(project, editedInput);

                JobDriver jobDriver = JobDriver.getInstance(commandList.get(i));
                jobDriver.setDirectory(directory);
                jobDriver.setLogFile(logFile);
                jobDriver.setErrFile(errFile);
                this.setEnvsToJobDriver(jobDriver, numThreads, JuliaPath.getInstance());

                TB3LogParser parser = parserList.get(i);
                parser.startParsing(FiloideFactory.getInstance().getFiloide(logFile, null));
                this.setJobDriver(jobDriver);
                // If the node died after the step was prepared, jobStatus is false and this is
                // handled like a failed run.
                boolean jobStatus = this.isAlive() && jobDriver.run();
                this.setJobDriver(null);
                parser.endParsing();

                if (!jobStatus) {
                    this.showErrorDialog(jobDriver);
                    return;
                }
                postList.get(i).operate(project, editedInput);
            }
        } finally {
            // Runs on every return and exception, so the status always leaves the calculating
            // state.
            this.type.setProjectStatus(project);
        }
    }
}
