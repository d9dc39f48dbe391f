package jalvazo.run.ssh;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.Transportable;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// a calculation on an SSH server: a subclass writes the job script (nanolabo.sh) and lists the files of the job;
// runSSHJob posts it to a queue of the server and follows it until it is done.
public abstract class SSHRunner<P extends SubProject> {

    private static final String BIN_DIR_NAME = ".nanobin2.9.1";

    private static final long FOLLOW_INTERVAL = 3000L;

    protected P project;

    protected RunningType runningType;

    protected SSHServer sshServer;

    protected String queueName;

    protected SSHRunner(P project, RunningType runningType, SSHServer sshServer, String queueName) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (runningType == null) {
            throw new IllegalArgumentException("runningType is null.");
        }

        if (sshServer == null) {
            throw new IllegalArgumentException("sshServer is null.");
        }

        this.project = project;
        this.runningType = runningType;
        this.sshServer = sshServer;
        this.queueName = queueName;
    }

    public P getProject() {
        return this.project;
    }

    public RunningType getRunningType() {
        return this.runningType;
    }

    public SSHServer getSSHServer() {
        return this.sshServer;
    }

    public String getQueueName() {
        return this.queueName;
    }

    // the job (its script written into the project folder), with the bundled programs if additionalPath; null if it cannot be made.
    public abstract SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException;

    protected abstract void onSSHJobCanceled();

    // just before the job is posted (e.g. old logs are deleted).
    protected abstract void onSSHJobPosting();

    protected abstract void onSSHJobPosted(SSHJob<?> job);

    // when the job is done and its results are downloaded (not for an always offline server).
    protected void onSSHJobDone(SSHJob<?> job) {
    }

    // more scripts of the job, uploaded beside its script.
    protected Transportable[] getAuxiliaryScriptFiles(SSHJobUnit sshJobUnit) {
        return null;
    }

    // posts the job; null if it is canceled.
    public SSHJob<?> runSSHJob() throws SSHRuntimeException {
        // The bundled programs go with the job only when the local bin folder holds at least one
        // .gz file.
        SSHJobUnit sshJobUnit = this.getSSHJobUnit(this.hasServerBinaries());
        if (sshJobUnit == null) {
            this.onSSHJobCanceled();
            return null;
        }

        Transportable[] scriptFiles = this.getAuxiliaryScriptFiles(sshJobUnit);
        for (int i = 0; scriptFiles != null && i < scriptFiles.length; i++) {
            sshJobUnit.addInputFile(scriptFiles[i]);
        }

        this.onSSHJobPosting();
        // nanolabo.sh touches .normallyDone as its last line. An old one is deleted here and on
        // the server so it cannot be read as this run's end.
        this.deleteFiles(List.of(".normallyDone"));

        SSHJob<?> sshJob = null;
        try {
            sshJob = SSHJob.post(this.sshServer, sshJobUnit);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SSHRuntimeException("Cannot post the job to " + this.sshServer.getName() + ": " + e.getMessage());
        }

        Project rootProject = this.project.getParent();
        // Uses the root project's path when there is one, so a sub-project's job is kept under its
        // parent's folder.
        sshJob.setProperty("path", rootProject == null ? this.project.getDirectoryPath() : rootProject.getDirectoryPath());
        sshJob.setProperty("type", this.runningType.getTypeName());

        this.onSSHJobPosted(sshJob);
        RunningManager.getInstance().fireNodesChanged();
        this.followSSHJob(sshJob);
        return sshJob;
    }

    private void followSSHJob(SSHJob<?> sshJob) {
        Thread thread = new Thread(() -> {
            // Polls every 3 s while the job is calculating and not DONE. An interrupt ends the
            // thread with no callback and no notification.
            while (sshJob.isCalculating() && sshJob.getStatus() != SSHJobStatus.DONE) {
                try {
                    Thread.sleep(FOLLOW_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }

            // onSSHJobDone is called only if the job is still calculating after the loop and the
            // server is not always offline. The listeners are told in either case.
            if (sshJob.isCalculating() && !this.sshServer.getData().isAlwaysOffline()) {
                this.onSSHJobDone(sshJob);
            }
            RunningManager.getInstance().fireNodesChanged();
        });
        thread.setDaemon(true);
        thread.start();
    }

    // the local folder of the programs for servers (bin/*.gz), as staged at the start.
    protected File getServerBinDirectory() {
        return new File(Environments.getProjectsPathRegular(), BIN_DIR_NAME);
    }

    private boolean hasServerBinaries() {
        File[] files = new File(this.getServerBinDirectory(), "bin").listFiles((dir, name) -> name.endsWith(".gz"));
        return files != null && files.length > 0;
    }

    protected static boolean isCshScript(String head) {
        // Only the first line counts, e.g. "#!/bin/csh -f" is csh. A null head is not.
        String line = head == null ? "" : head.trim().split("\n", 2)[0];
        return line.startsWith("#!") && line.contains("csh");
    }

    // the lines of a job script that put the bundled programs (bin of the work folder, and its MPI) first in PATH.
    protected String getPathSettingScript(String head, String workDir) {
        if (workDir == null || workDir.trim().isEmpty()) {
            return null;
        }

        String dir = workDir.trim();
        // A relative or ~/ path is taken under ${HOME}, e.g. "~/work" and "work" both become
        // "${HOME}/work". The shell expands it inside the double quotes.
        if (dir.startsWith("~/")) {
            dir = "${HOME}/" + dir.substring(2);
        } else if (!dir.startsWith("/")) {
            dir = "${HOME}/" + dir;
        }

        String binDir = dir + "/bin";
        String mpiDir = binDir + "/mpi";
        if (isCshScript(head)) {
            return "setenv PATH \"" + binDir + ":" + mpiDir + "/bin:${PATH}\"\n"
                    + "if !($?LD_LIBRARY_PATH) then\n  setenv LD_LIBRARY_PATH \"" + mpiDir + "/lib\"\nelse\n"
                    + "  setenv LD_LIBRARY_PATH \"" + mpiDir + "/lib:${LD_LIBRARY_PATH}\"\nendif\n\n";
        }

        // ${LD_LIBRARY_PATH:+:...} adds the colon and the old value only when the variable is set,
        // so no empty entry is left. csh has no such form, hence the if/else above.
        return "export PATH=\"" + binDir + ":" + mpiDir + "/bin:${PATH}\"\n"
                + "export LD_LIBRARY_PATH=\"" + mpiDir + "/lib${LD_LIBRARY_PATH:+:${LD_LIBRARY_PATH}}\"\n\n";
    }

    // the work folder on the server; an error if it is empty or the project has no folder.
    protected String getWorkDir() throws SSHRuntimeException {
        // Surrounding blanks are trimmed, so a path of only spaces counts as empty.
        String workDir = this.sshServer.getData().getWorkDir() == null ? "" : this.sshServer.getData().getWorkDir().trim();
        if (workDir.isEmpty()) {
            throw new SSHRuntimeException("The work directory is empty.");
        }

        File directory = this.project.getDirectory();
        if (directory == null || !directory.isDirectory()) {
            throw new SSHRuntimeException("There is not the project directory.");
        }
        return workDir;
    }

    // the head of the queue's job script, then the lines of the bundled programs if additionalPath.
    protected String getScriptHead(String workDir, boolean additionalPath) {
        String head = this.sshServer.getData().getJobScriptHead(this.queueName);
        String pathScript = additionalPath ? this.getPathSettingScript(head, workDir) : null;
        // The path lines go after the head, so its first line (e.g. the #! line) stays first.
        return (head == null ? "" : head) + (pathScript == null ? "" : pathScript);
    }

    // the line of the job script that runs the command through the queue's MPI command line.
    protected String getMPILine(String command, String logName, String errName) throws SSHRuntimeException {
        String line = this.sshServer.getData().getJobScriptMPI(this.queueName, command, logName, errName);
        if (line == null || line.isEmpty()) {
            throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
        }
        return line;
    }

    // the job of the script, written (with the queue's tail) as nanolabo.sh into the project folder.
    protected SSHJobUnit createSubmitUnit(String workDir, String script) throws SSHRuntimeException {
        String tail = this.sshServer.getData().getJobScriptTail(this.queueName);
        // The marker comes after the queue's tail, so it exists only when the whole script ran.
        script += (tail == null ? "" : tail) + "\ntouch .normallyDone\n";

        File submitFile = new File(this.project.getDirectory(), "nanolabo.sh");
        // Line ends become \n so the server's shell does not see a stray \r.
        if (!this.writeFile(submitFile, script.replace("\r\n", "\n").replace("\r", "\n"))) {
            throw new SSHRuntimeException("Cannot create the file: " + submitFile.getPath());
        }

        return new SSHJobUnit(workDir, this.queueName, new TransportableFile(submitFile,
                this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote()), true));
    }

    // the program for servers (bin/PROGRAM.gz) uploaded with the job, if additionalPath.
    protected void addServerBinary(SSHJobUnit sshJobUnit, String program, boolean additionalPath) {
        File binaryFile = new File(new File(this.getServerBinDirectory(), "bin"), program + ".gz");
        // Skipped without a message when additionalPath is false or the .gz file is missing.
        if (additionalPath && binaryFile.isFile()) {
            sshJobUnit.addBinaryFile(binaryFile);
        }
    }

    protected boolean writeFile(File file, String content) {
        if (file == null || content == null) {
            return false;
        }

        try {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // deletes the files of the project folder (the logs of an earlier run), here and on the server.
    protected void deleteFiles(List<String> names) {
        TrackedFile directory = new TrackedFile(this.project.getDirectory());
        directory.setPathForRemote(this.project.getDirectoryPathForRemote());
        for (String name : names) {
            this.deleteFile(new TrackedFile(directory, name));
        }
    }

    // deletes the file here and its copy on the server.
    protected void deleteFile(File file) {
        if (file == null) {
            return;
        }

        if (file.isFile() && !file.delete()) {
            System.err.println("[SSHRunner] cannot delete " + file.getPath());
        }

        // A plain File is wrapped so its path on the server can be found. rm -f does not fail on a
        // missing file, and an error running it is only printed.
        String remotePath = this.sshServer.getPathOnServer(file instanceof TrackedFile ? file : new TrackedFile(file));
        try {
            this.sshServer.execute("rm -f " + SSHServer.quote(remotePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
