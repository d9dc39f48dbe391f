/*
 * posts NN Metropolis through Lambda: prepareJob writes the input built by NNMFXInputFactory into
 * the project folder, clears the files of an earlier run and writes a one-line script running the
 * NNP command with --metro on one process; onJobDone reads the downloaded log and sets the project
 * status.
 */
package jalvazo.run.lambda.nnm;

import jalvazo.com.filoide.FiloideFactory;
import jalvazo.input.nnm.NNMInput;
import jalvazo.project.nnm.NNMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.nnm.NNMFXInputFactory;
import jalvazo.run.nnm.NNMRunningNode;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.parser.nnm.NNMLogParser;

import java.io.File;
import java.io.IOException;

// NN Metropolis through Lambda: the input written into the project folder (beside the trained potential), and a script running sannp --metro
public final class NNMLambdaRunner extends LambdaRunner<NNMProject> {

    public NNMLambdaRunner(NNMProject project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);
    }

    @Override
    protected boolean prepareJob(File directory) {
        NNMInput input = new NNMFXInputFactory().getInput(this.project);
        // a null input means it could not be built; nothing else is written then.
        if (input == null || !this.writeFile(new File(directory, this.project.getRealInpFileName()), input.toString())) {
            return false;
        }

        NNPRunningCommand objCommand = new NNPRunningCommand(NNPRunningCommandType.NNP);
        objCommand.setOption("--metro");
        // one process: the process text becomes "1".
        objCommand.setProcess(1);
        String[] command = objCommand.getCommand(true);
        if (command == null || command.length < 1) {
            return false;
        }

        // the old log, error file and .normallyDone marker are deleted, so what comes back belongs
        // to this job.
        new File(directory, this.project.getLogFileName()).delete();
        new File(directory, this.project.getErrFileName()).delete();
        new File(directory, ".normallyDone").delete();
        NNMRunningNode.clearProjectDirectory(this.project);
        NNMRunningNode.setProjectRuntime(this.project);
        // one command with the project's log and error names; if it fails, the script exits before
        // .normallyDone.
        String script = this.getScript(new String[] { String.join(" ", command) }, new String[] { this.project.getLogFileName() },
                new String[] { this.project.getErrFileName() });
        return this.writeFile(new File(directory, SCRIPT_NAME), script);
    }

    // the results are back: the log is read, and the job is counted
    @Override
    protected void onJobDone() {
        File logFile = new File(this.project.getDirectory(), this.project.getLogFileName());
        try {
            // a log that cannot be read is only printed; the status is still set.
            new NNMLogParser(this.project.getProperty()).parse(FiloideFactory.getInstance().getFiloide(logFile));
        } catch (IOException e) {
            e.printStackTrace();
        }

        NNMRunningNode.setProjectStatus(this.project);
    }
}
