/*
 * posts a QE job through Lambda: prepareJob copies the pseudopotential files of the project's
 * input into pseudos, gets the steps of the QE type with ./pseudos as their folder, then writes
 * each step's input and one script line per step; onJobDone reads the pw.x logs of those same
 * steps into the project's property.
 */
package jalvazo.run.lambda.qe;

import jalvazo.com.file.FileTools;
import jalvazo.project.qe.QEProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.ssh.qe.QESSHRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

// a QE job through Lambda: the inputs of its steps and their pseudopotentials (in the folder pseudos) go with the
// project folder, and nanolabo.sh runs the programs one after another.
public final class QELambdaRunner extends LambdaRunner<QEProject> {

    private static final String PSEUDO_DIR = "pseudos";

    /**
     * filled by prepareJob and read again by onJobDone; each step holds the program, the input
     * file name and the input text.
     */
    private List<String[]> steps;

    public QELambdaRunner(QEProject project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);
        this.steps = null;
    }

    private QERunningType getQEType() {
        QERunningType qeType = this.runningType.getQEType();
        // a running type without a QE type is run as SCF.
        return qeType == null ? QERunningType.SCF : qeType;
    }

    @Override
    protected boolean prepareJob(File directory) {
        File pseudoDir = new File(directory, PSEUDO_DIR);
        // the folder must exist before the copies go into it.
        if (!pseudoDir.isDirectory() && !pseudoDir.mkdirs()) {
            return false;
        }
        this.steps = new FXInputFactory<QEProject, List<String[]>>() {
            @Override
            protected List<String[]> createInput(QEProject project) {
                // a copy that fails gives null, and prepareJob returns false.
                for (File file : QESSHRunner.extractPseudoFiles(project.getQEInput(getQEType().getInputMode()))) {
                    if (!FileTools.copyFile(file, new File(pseudoDir, file.getName()), true)) {
                        return null;
                    }
                }
                return getQEType().getSteps(project, "./" + PSEUDO_DIR);
            }
        }.getInput(this.project);
        if (this.steps == null || this.steps.isEmpty()) {
            return false;
        }

        String[] commands = new String[this.steps.size()];
        String[] logNames = new String[this.steps.size()];
        String[] errNames = new String[this.steps.size()];
        for (int i = 0; i < this.steps.size(); i++) {
            String[] step = this.steps.get(i);
            if (!this.writeFile(new File(directory, step[1]), step[2])) {
                return false;
            }
            // for a step (program, name, text) the line is "program -in name < name"; its log and
            // error names come from the input name.
            commands[i] = step[0] + " -in " + step[1] + " < " + step[1];
            logNames[i] = QERunningType.getLogName(step[1]);
            errNames[i] = QERunningType.getErrName(step[1]);
            // only the old log is deleted; the script's 2> replaces the error file.
            new File(directory, logNames[i]).delete();
        }

        return this.writeFile(new File(directory, SCRIPT_NAME), this.getScript(commands, logNames, errNames));
    }

    // the results are back: the pw.x outputs are read into the project's results.
    @Override
    protected void onJobDone() {
        // onJobDone runs only after postJob has prepared the job, so steps is set and not empty
        // here.
        for (String[] step : this.steps) {
            File logFile = new File(this.project.getDirectory(), QERunningType.getLogName(step[1]));
            try {
                // only pw.x outputs are read, and a missing log is skipped.
                if (QERunningType.PW.equals(step[0]) && logFile.isFile()) {
                    this.project.getProperty().readPWOutput(logFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
