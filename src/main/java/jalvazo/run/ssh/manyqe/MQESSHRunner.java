package jalvazo.run.ssh.manyqe;

import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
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

    private int numInputs;

    public MQESSHRunner(MQEProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);
        this.numInputs = 0;
    }

    @Override
    public SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException {
        SSHData sshData = this.sshServer.getData();
        String workDir = sshData.getWorkDir() == null ? "" : sshData.getWorkDir().trim();
        if (workDir.isEmpty()) {
            throw new SSHRuntimeException("The work directory is empty.");
        }

        File directory = this.project.getDirectory();
        if (directory == null || !directory.isDirectory()) {
            throw new SSHRuntimeException("There is not the project directory.");
        }

        List<File> pseudoFiles = new ArrayList<>();
        List<QEInput> inputs = new FXInputFactory<MQEProject, List<QEInput>>() {
            @Override
            protected List<QEInput> createInput(MQEProject project) {
                List<QEInput> inputs = project.getQEInputs(null);
                for (QEInput input : inputs) {
                    for (File file : QESSHRunner.extractPseudoFiles(input)) {
                        if (!pseudoFiles.contains(file)) {
                            pseudoFiles.add(file);
                        }
                    }
                    QESSHRunner.editQEInput(input, workDir);
                }
                return inputs;
            }
        }.getInput(this.project);
        if (inputs == null || inputs.isEmpty()) {
            throw new SSHRuntimeException("There are no geometries.");
        }

        String head = sshData.getJobScriptHead(this.queueName);
        String script = head == null ? "" : head;
        if (additionalPath) {
            String pathScript = this.getPathSettingScript(head, workDir);
            script += pathScript == null ? "" : pathScript;
        }
        if (!workDir.startsWith("/")) {
            String pseudoDir = "${HOME}/" + workDir.replaceFirst("^~/?", "") + QESSHRunner.PSEUDO_DIR;
            script += isCshScript(head) ? "setenv ESPRESSO_PSEUDO \"" + pseudoDir + "\"\n\n" : "export ESPRESSO_PSEUDO=\"" + pseudoDir + "\"\n\n";
        }
        script += "mkdir -p " + this.project.getResultDirectoryName() + "\n";

        for (int i = 0; i < inputs.size(); i++) {
            String inpPath = this.project.getInputPath(i);
            String line = sshData.getJobScriptMPI(this.queueName, QERunningType.PW + " -in " + inpPath + " < " + inpPath,
                    this.project.getLogPath(i), this.project.getErrPath(i));
            if (line == null || line.isEmpty()) {
                throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
            }
            script += line;
        }

        String tail = sshData.getJobScriptTail(this.queueName);
        script += (tail == null ? "" : tail) + "\ntouch .normallyDone\n";

        File submitFile = new File(directory, "nanolabo.sh");
        if (!this.writeFile(submitFile, script.replace("\r\n", "\n").replace("\r", "\n"))) {
            throw new SSHRuntimeException("Cannot create the file: " + submitFile.getPath());
        }

        String jobDir = this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote());
        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, new TransportableFile(submitFile, jobDir, true));
        new File(directory, this.project.getWorkDirectoryName()).mkdirs();
        for (int i = 0; i < inputs.size(); i++) {
            File inpFile = new File(directory, this.project.getInputPath(i));
            if (!this.writeFile(inpFile, inputs.get(i).toString())) {
                throw new SSHRuntimeException("Cannot create the file: " + inpFile.getPath());
            }
            sshJobUnit.addInputFile(new TransportableFile(inpFile, jobDir + "/" + this.project.getWorkDirectoryName(), false));
        }

        File binaryFile = new File(new File(this.getServerBinDirectory(), "bin"), QERunningType.PW + ".gz");
        if (additionalPath && binaryFile.isFile()) {
            sshJobUnit.addBinaryFile(binaryFile);
        }

        for (File pseudoFile : pseudoFiles) {
            sshJobUnit.addInputFile(new TransportableFile(pseudoFile, workDir + QESSHRunner.PSEUDO_DIR, false));
        }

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
        TrackedFile directory = new TrackedFile(this.project.getDirectory());
        directory.setPathForRemote(this.project.getDirectoryPathForRemote());
        for (int i = 0; i < this.numInputs; i++) {
            this.deleteFile(new TrackedFile(directory, this.project.getLogPath(i)));
            this.deleteFile(new TrackedFile(directory, this.project.getErrPath(i)));
        }
        this.deleteFile(new TrackedFile(directory, ".normallyDone"));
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
