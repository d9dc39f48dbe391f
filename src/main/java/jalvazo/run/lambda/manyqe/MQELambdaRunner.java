/*
 * posts the SCF of every geometry of a ManyQE project through Lambda: the inputs are built twice,
 * once to find and copy their pseudopotential files into pseudos and once with the relative folder
 * ./pseudos; then each is written to its input path and gets one line of the job script.
 */
package jalvazo.run.lambda.manyqe;

import jalvazo.com.file.FileTools;
import jalvazo.input.qe.QEInput;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.ssh.qe.QESSHRunner;

import java.io.File;
import java.util.List;

// the SCF of each geometry of a ManyQE project through Lambda: the inputs (in the work folder) and their
// pseudopotentials (in the folder pseudos) go with the project folder; nanolabo.sh runs pw.x for each.
public final class MQELambdaRunner extends LambdaRunner<MQEProject> {

    private static final String PSEUDO_DIR = "pseudos";

    public MQELambdaRunner(MQEProject project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);
    }

    @Override
    protected boolean prepareJob(File directory) {
        File pseudoDir = new File(directory, PSEUDO_DIR);
        // the copies are made inside createInput, so a copy that fails gives null and prepareJob
        // returns false.
        List<QEInput> inputs = new FXInputFactory<MQEProject, List<QEInput>>() {
            @Override
            protected List<QEInput> createInput(MQEProject project) {
                List<QEInput> inputs = project.getQEInputs(null);
                pseudoDir.mkdirs();
                for (QEInput input : inputs) {
                    for (File file : QESSHRunner.extractPseudoFiles(input)) {
                        if (!FileTools.copyFile(file, new File(pseudoDir, file.getName()), true)) {
                            return null;
                        }
                    }
                }
                // rebuilt so that the written inputs point at the copies, relative to the project
                // folder where the script's commands run.
                return project.getQEInputs("./" + PSEUDO_DIR);
            }
        }.getInput(this.project);
        if (inputs == null || inputs.isEmpty()) {
            return false;
        }

        new File(directory, this.project.getWorkDirectoryName()).mkdirs();
        new File(directory, this.project.getResultDirectoryName()).mkdirs();
        String[] commands = new String[inputs.size()];
        String[] logNames = new String[inputs.size()];
        String[] errNames = new String[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            String inpPath = this.project.getInputPath(i);
            if (!this.writeFile(new File(directory, inpPath), inputs.get(i).toString())) {
                return false;
            }
            // pw.x gets the input both by -in and as standard input; with two geometries the
            // script has two such lines, each ending in || exit 1, so a failure of the first skips
            // the second and the .normallyDone marker.
            commands[i] = QERunningType.PW + " -in " + inpPath + " < " + inpPath;
            logNames[i] = this.project.getLogPath(i);
            errNames[i] = this.project.getErrPath(i);
            // only the old log is deleted; the error file is replaced when the script's 2> writes
            // it.
            new File(directory, logNames[i]).delete();
        }

        return this.writeFile(new File(directory, SCRIPT_NAME), this.getScript(commands, logNames, errNames));
    }
}
