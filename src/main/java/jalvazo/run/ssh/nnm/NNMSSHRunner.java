/*
 * getSSHJobUnit writes the NNM input into the project folder and builds the sannp command with
 * --metro as one process. getMPILine wraps the command with the project's log and error files. The
 * submit unit carries the input, any potential files present and the binary. Before posting, the
 * old logs are deleted and the project folder is cleared through NNMRunningNode. Once the job is
 * posted, the runtime is saved. When it is done, the log is parsed if present, the job is closed,
 * and the status is updated.
 */
package jalvazo.run.ssh.nnm;

import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.input.nnm.NNMInput;
import jalvazo.project.nnm.NNMProject;
import jalvazo.run.RunningType;
import jalvazo.run.nnm.NNMFXInputFactory;
import jalvazo.run.nnm.NNMRunningNode;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.parser.nnm.NNMLogParser;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.List;

// NN Metropolis on an SSH server: the input and the trained potential are uploaded, and nanolabo.sh runs
// sannp --metro through the queue's MPI command line (a replica per process)
public final class NNMSSHRunner extends SSHRunner<NNMProject> {

    public NNMSSHRunner(NNMProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);
    }

    @Override
    public SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException {
        String workDir = this.getWorkDir();
        File directory = this.project.getDirectory();
        NNMInput input = new NNMFXInputFactory().getInput(this.project);
        // Without an input no unit is made and null is returned; only a failed write throws.
        if (input == null) {
            return null;
        }

        File inpFile = new File(directory, this.project.getRealInpFileName());
        if (!this.writeFile(inpFile, input.toString())) {
            throw new SSHRuntimeException("Cannot create the file: " + inpFile.getPath());
        }

        NNPRunningCommand objCommand = new NNPRunningCommand(NNPRunningCommandType.NNP);
        objCommand.setOption("--metro");
        objCommand.setProcess(1);
        // A null or empty command gives no unit.
        String[] command = objCommand.getCommand(true);
        if (command == null || command.length < 1) {
            return null;
        }

        String line = this.getMPILine(String.join(" ", command), this.project.getLogFileName(), this.project.getErrFileName());
        SSHJobUnit sshJobUnit = this.createSubmitUnit(workDir, this.getScriptHead(workDir, additionalPath) + line);
        sshJobUnit.addInputFile(inpFile);
        // Only potential files that exist here are attached; missing ones are skipped without an
        // error.
        for (String name : this.project.getPotentialFileNames()) {
            File file = new File(directory, name);
            if (file.isFile()) {
                sshJobUnit.addInputFile(file);
            }
        }

        // command[0] names the binary to place on the server.
        this.addServerBinary(sshJobUnit, command[0], additionalPath);
        return sshJobUnit;
    }

    @Override
    protected void onSSHJobCanceled() {
    }

    // the logs and movies of the last run are deleted here and on the server
    @Override
    protected void onSSHJobPosting() {
        this.deleteFiles(List.of(this.project.getLogFileName(), this.project.getErrFileName()));
        // The project folder is cleared after the log and error files are deleted.
        NNMRunningNode.clearProjectDirectory(this.project);
    }

    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        // The runtime is recorded once the job is posted, not when the unit is built.
        NNMRunningNode.setProjectRuntime(this.project);
    }

    // the results are back: the log is read, the job is counted and closed
    @Override
    protected void onSSHJobDone(SSHJob<?> job) {
        File logFile = new File(this.project.getDirectory(), this.project.getLogFileName());
        try {
            // If there is no log, parsing is skipped. A read error is only printed; either way the
            // job is closed and the status updated.
            if (logFile.isFile()) {
                new NNMLogParser(this.project.getProperty()).parse(FiloideFactory.getInstance().getFiloide(logFile));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        job.setCalculating(false);
        NNMRunningNode.setProjectStatus(this.project);
    }
}
