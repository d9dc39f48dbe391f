/*
 * Prepares a ThreeBodyTB job for Lambda and reads its results back. prepareJob builds the input
 * and decides, step by step, whether each one runs, recording that in the project status. For each
 * running step it adds the step's command and log names to the script. onJobDone walks the same
 * recorded conditions to parse each running step's log and run its post-operation. The input built
 * in prepareJob is kept in a field for onJobDone, so prepareJob must come first.
 */
package jalvazo.run.lambda.tb3;

import jalvazo.com.filoide.FiloideFactory;
import jalvazo.input.qe.QEInput;
import jalvazo.project.property.tb3.TB3ProjectStatus;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.parser.tb3.TB3LogParser;
import jalvazo.run.tb3.TB3FXInputFactory;
import jalvazo.run.tb3.type.TB3RunningType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a ThreeBodyTB job through Lambda: the Julia scripts of its steps go with the project folder, and nanolabo.sh runs julia
// on them one after another; the logs are read when the results are back.
public final class TB3LambdaRunner extends LambdaRunner<TB3Project> {

    /**
     * the input built by the last prepareJob; null until then, and onJobDone passes it to the
     * post-operations as it is.
     */
    private QEInput input;

    public TB3LambdaRunner(TB3Project project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);
        this.input = null;
    }

    /**
     * a running type without a TB3 job type falls back to SCF, so prepareJob and onJobDone always
     * use the same type.
     */
    private TB3RunningType getTB3Type() {
        TB3RunningType tb3Type = this.runningType.getTB3Type();
        return tb3Type == null ? TB3RunningType.SCF : tb3Type;
    }

    @Override
    protected boolean prepareJob(File directory) {
        TB3RunningType tb3Type = this.getTB3Type();
        this.input = new TB3FXInputFactory(tb3Type).getInput(this.project);
        if (this.input == null) {
            return false;
        }

        // one command per step; index i picks the same step in the condition, editor, Julia
        // writer, log, error, pre and post lists of the type.
        List<String[]> commandList = tb3Type.getUnixCommandList(this.project, null);
        List<String> commands = new ArrayList<>();
        List<String> logNames = new ArrayList<>();
        List<String> errNames = new ArrayList<>();
        TB3ProjectStatus status = this.project.getProperty().getStatus();
        status.clearRunningConditions();
        for (int i = 0; i < commandList.size(); i++) {
            // a step runs only if its condition holds, its edited input is not null and the Julia
            // writer returns non-null; e.g. a true condition whose editor gives null records
            // false.
            boolean toRun = tb3Type.getConditionList().get(i).toRun(this.project, this.input);
            QEInput editedInput = toRun ? tb3Type.getInputEditorList(this.project).get(i).editInput(this.input) : null;
            toRun = editedInput != null && tb3Type.getJuliaWriterList(this.project).get(i).writeJuliaScript(editedInput) != null;
            status.addRunningCondition(toRun);
            if (toRun) {
                commands.add(String.join(" ", commandList.get(i)));
                logNames.add(tb3Type.getLogNameList(this.project).get(i));
                errNames.add(tb3Type.getErrNameList(this.project).get(i));
                // the old log of the step is removed, so onJobDone, which parses a log only when
                // the file exists, does not read one from an earlier run.
                new File(directory, logNames.get(logNames.size() - 1)).delete();
                // the pre-operation runs here with the step's edited input, before the script is
                // written.
                tb3Type.getPreList().get(i).operate(this.project, editedInput);
            }
        }
        // the marker created by the script's last line is removed before the new job is posted.
        new File(directory, ".normallyDone").delete();

        // false if no step runs or the script cannot be written.
        return !commands.isEmpty() && this.writeFile(new File(directory, SCRIPT_NAME),
                this.getScript(commands.toArray(new String[0]), logNames.toArray(new String[0]), errNames.toArray(new String[0])));
    }

    // the results are back: the logs are read into the project's results.
    @Override
    protected void onJobDone() {
        TB3RunningType tb3Type = this.getTB3Type();
        // one condition per step, as recorded in prepareJob, so index i matches the log name,
        // parser and post-operation lists.
        boolean[] conditions = this.project.getProperty().getStatus().getRunningConditions();
        List<TB3LogParser> parserList = tb3Type.getParserList(this.project);
        for (int i = 0; i < conditions.length; i++) {
            File logFile = new File(this.project.getDirectory(), tb3Type.getLogNameList(this.project).get(i));
            // skipped steps and steps with no log file get neither parsing nor a post-operation.
            if (!conditions[i] || !logFile.isFile()) {
                continue;
            }

            try {
                // a read failure is printed, and the step's post-operation still runs.
                parserList.get(i).parse(FiloideFactory.getInstance().getFiloide(logFile, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
            tb3Type.getPostList().get(i).operate(this.project, this.input);
        }
        // runs once after all steps, whatever each of them gave.
        tb3Type.setProjectStatus(this.project);
    }
}
