/*
 * getSSHJobUnit gets the project's QE inputs through FXInputFactory, collecting their
 * pseudopotential files once each and editing every input for the work folder. It builds a script
 * of the head, the pseudopotential commands, a mkdir of the result folder and one MPI line of pw.x
 * per input. The inputs are written under the local work folder, and the submit unit carries them,
 * the pw.x binary and the pseudopotentials. numInputs keeps the count of inputs so that posting
 * the job knows how many logs to delete.
 */
package jalvazo.run.ssh.manyqe;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.input.qe.QEInput;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.RunningType;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;
import jalvazo.run.ssh.qe.QESSHRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// the SCF of each geometry of a ManyQE project on an SSH server: the inputs (into the work folder) and the
// pseudopotentials are uploaded, and nanolabo.sh runs pw.x for each, its output into the result folder.
public final class MQESSHRunner extends SSHRunner<MQEProject> {

    /**
     * The number of inputs of the last unit built. It is 0 before any unit and after a cancel, so
     * posting then deletes nothing.
     */
    private int numInputs;

    public MQESSHRunner(MQEProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);
        this.numInputs = 0;
    }

    @Override
    public SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException {
        String workDir = this.getWorkDir();
        File directory = this.project.getDirectory();
        List<File> pseudoFiles = new ArrayList<>();
        List<QEInput> inputs = new FXInputFactory<MQEProject, List<QEInput>>() {
            @Override
            protected List<QEInput> createInput(MQEProject project) {
                List<QEInput> inputs = project.getQEInputs(null);
                // pseudoFiles is filled inside createInput. contains keeps each file once, so two
                // geometries that both use Si.UPF upload it once.
                for (QEInput input : inputs) {
                    for (File file : QESSHRunner.extractPseudoFiles(input)) {
                        if (!pseudoFiles.contains(file)) {
                            pseudoFiles.add(file);
                        }
                    }
                    // For each input, its pseudopotential files are taken before it is edited for
                    // workDir.
                    QESSHRunner.editQEInput(input, workDir);
                }
                return inputs;
            }
        }.getInput(this.project);
        // A null or empty list of inputs stops the submission with an exception.
        if (inputs == null || inputs.isEmpty()) {
            throw new SSHRuntimeException("There are no geometries.");
        }

        String script = this.getScriptHead(workDir, additionalPath);
        // The syntax of the pseudopotential commands follows the shell of the head, chosen by
        // isCshScript.
        script += QESSHRunner.getPseudoScript(workDir, isCshScript(script)) + "mkdir -p " + this.project.getResultDirectoryName() + "\n";

        for (int i = 0; i < inputs.size(); i++) {
            String inpPath = this.project.getInputPath(i);
            // Geometry i runs pw.x with its input given both as -in and on standard input. Its log
            // and error files go to paths indexed by i.
            script += this.getMPILine(QERunningType.PW + " -in " + inpPath + " < " + inpPath, this.project.getLogPath(i),
                    this.project.getErrPath(i));
        }

        // The inputs are uploaded into the work folder under the project's folder on the server.
        String jobDir = this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote());
        SSHJobUnit sshJobUnit = this.createSubmitUnit(workDir, script);
        // The local work folder must exist before the inputs are written. A write that fails ends
        // everything with an exception.
        new File(directory, this.project.getWorkDirectoryName()).mkdirs();
        for (int i = 0; i < inputs.size(); i++) {
            File inpFile = new File(directory, this.project.getInputPath(i));
            if (!this.writeFile(inpFile, inputs.get(i).toString())) {
                throw new SSHRuntimeException("Cannot create the file: " + inpFile.getPath());
            }
            sshJobUnit.addInputFile(new TransportableFile(inpFile, jobDir + "/" + this.project.getWorkDirectoryName(), false));
        }

        this.addServerBinary(sshJobUnit, QERunningType.PW, additionalPath);

        for (File pseudoFile : pseudoFiles) {
            // Each pseudopotential goes to the PSEUDO_DIR folder under workDir.
            sshJobUnit.addInputFile(new TransportableFile(pseudoFile, workDir + QESSHRunner.PSEUDO_DIR, false));
        }

        // The count is set only once the unit is complete; an exception above leaves the earlier
        // value.
        this.numInputs = inputs.size();
        return sshJobUnit;
    }

    @Override
    protected void onSSHJobCanceled() {
        this.numInputs = 0;
    }

    // the outputs of an earlier run are deleted, here and on the server
    @Override
    protected void onSSHJobPosting() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < this.numInputs; i++) {
            // With 2 inputs, the names are log 0, err 0, log 1 and err 1.
            names.addAll(List.of(this.project.getLogPath(i), this.project.getErrPath(i)));
        }
        this.deleteFiles(names);
    }

    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        // the job is followed until it is done
    }

    // the results are back (the energies are read from the outputs): the job is closed.
    @Override
    protected void onSSHJobDone(SSHJob<?> job) {
        job.setCalculating(false);
    }
}
