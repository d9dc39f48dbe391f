/*
 * Prepares the job folder for an SLHMC run through Lambda. prepareJob makes the pseudopotential
 * subfolder and copies into it every pseudopotential file named by the QE input. It then writes
 * the SLHMC inputs, which point at that subfolder, and finally writes a job script that runs the
 * single-process `slhmc --calc` command into the project's log and error files. The first step
 * that fails makes prepareJob return false. The project is marked as running only after every file
 * has been written, and onJobDone resets its status once the results are back.
 */
package jalvazo.run.lambda.slhmc;

import jalvazo.com.file.FileTools;
import jalvazo.input.qe.QEInput;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.slhmc.HMCFXInputModulatorQE;
import jalvazo.run.slhmc.HMCRunningNode;
import jalvazo.run.ssh.qe.QESSHRunner;
import jalvazo.run.ssh.slhmc.HMCSSHScripts;

import java.io.File;

// SLHMC through Lambda: the inputs, the pseudopotentials (in the pseudos folder) and the scripts, and a job script
// running `slhmc --calc`
public final class HMCLambdaRunner extends LambdaRunner<HMCProject> {

    /**
     * Holds the subfolder name; the inputs reach it through the relative path "../pseudos", so it
     * is found from one folder level below the job folder.
     */
    private static final String PSEUDO_DIR = "pseudos";

    public HMCLambdaRunner(HMCProject project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);
    }

    @Override
    protected boolean prepareJob(File directory) {
        File pseudoDir = new File(directory, PSEUDO_DIR);
        // An existing folder is reused; the job is abandoned only when the folder is missing and
        // cannot be created.
        if (!pseudoDir.isDirectory() && !pseudoDir.mkdirs()) {
            return false;
        }

        QEInput qeInput = new HMCFXInputModulatorQE(this.project).getQEInput();
        // Each file keeps its own name inside the subfolder, and a single failed copy aborts the
        // preparation.
        for (File file : QESSHRunner.extractPseudoFiles(qeInput)) {
            if (!FileTools.copyFile(file, new File(pseudoDir, file.getName()), true)) {
                return false;
            }
        }

        // pw.x runs in the working folder
        HMCSSHScripts scripts = new HMCSSHScripts(this.project, null, null);
        if (!HMCRunningNode.writeInputs(this.project, directory, qeInput, "../" + PSEUDO_DIR, scripts)) {
            return false;
        }

        NNPRunningCommand command = new NNPRunningCommand(NNPRunningCommandType.SLHMC);
        command.setOption("--calc");
        command.setProcess(1);
        // The argument true asks for the command line of a Unix server; an empty result leaves
        // nothing to put in the script.
        String[] words = command.getCommand(true);
        if (words == null || words.length < 1) {
            return false;
        }

        // Deletes the log and error files of an earlier run so they do not mix into the new
        // results.
        new File(directory, this.project.getLogFileName()).delete();
        new File(directory, this.project.getErrFileName()).delete();
        String script = this.getScript(new String[] { String.join(" ", words) }, new String[] { this.project.getLogFileName() },
                new String[] { this.project.getErrFileName() });
        if (!this.writeFile(new File(directory, SCRIPT_NAME), script)) {
            return false;
        }

        // Reached only when every file was written, so a failed preparation never leaves the
        // project marked as running.
        HMCRunningNode.setProjectRuntime(this.project);
        return true;
    }

    // the results are back: the run is counted, and the explorer reads the log again
    @Override
    protected void onJobDone() {
        HMCRunningNode.setProjectStatus(this.project);
    }
}
