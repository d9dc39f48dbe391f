package jalvazo.run.ssh.qe;

import jalvazo.com.env.Environments;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.qe.QEProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.RunningType;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a QE job on an SSH server: the inputs of its steps and the pseudopotentials (into the pseudos folder of the work folder)
// are uploaded, and nanolabo.sh runs the programs through the queue's MPI command line.
public final class QESSHRunner extends SSHRunner<QEProject> {

    public static final String PSEUDO_DIR = "/pseudos";

    // the input reads its pseudopotentials from the pseudos folder of the work folder (through ESPRESSO_PSEUDO
    // that the job script sets, if the work folder is not an absolute path)
    public static void editQEInput(QEInput input, String workDir) {
        QENamelist control = input == null ? null : input.getNamelist("CONTROL");
        if (control == null || workDir == null) {
            return;
        }

        String dir = workDir.trim();
        if (dir.startsWith("/")) {
            control.setValue(QEValueBase.getInstance("pseudo_dir", "'" + dir + PSEUDO_DIR + "'"));
        } else {
            control.removeValue("pseudo_dir");
        }
    }

    // the local files of the input's pseudopotentials (from its pseudo_dir, else the pseudopotentials folder)
    public static List<File> extractPseudoFiles(QEInput input) {
        List<File> files = new ArrayList<>();
        QEAtomicSpecies species = input == null ? null : input.getCard(QEAtomicSpecies.class);
        QEValue pseudoDir = input == null ? null : input.getNamelist("CONTROL").getValue("pseudo_dir");
        for (int i = 0; species != null && i < species.numSpecies(); i++) {
            for (String dir : new String[] { pseudoDir == null ? null : pseudoDir.getCharacterValue(),
                    Environments.getFilePaths().getPseudosPath() }) {
                File file = dir == null ? null : new File(dir, species.getPseudoName(i));
                if (file != null && file.isFile() && !files.contains(file)) {
                    files.add(file);
                    break;
                }
            }
        }
        return files;
    }

    private List<String[]> steps;

    public QESSHRunner(QEProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);
        this.steps = null;
    }

    private QERunningType getQEType() {
        QERunningType qeType = this.runningType.getQEType();
        return qeType == null ? QERunningType.SCF : qeType;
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
        this.steps = new FXInputFactory<QEProject, List<String[]>>() {
            @Override
            protected List<String[]> createInput(QEProject project) {
                pseudoFiles.addAll(extractPseudoFiles(project.getQEInput(getQEType().getInputMode())));
                return getQEType().getSteps(project, null);
            }
        }.getInput(this.project);
        if (this.steps == null || this.steps.isEmpty()) {
            return null;
        }

        String head = sshData.getJobScriptHead(this.queueName);
        String script = head == null ? "" : head;
        if (additionalPath) {
            String pathScript = this.getPathSettingScript(head, workDir);
            script += pathScript == null ? "" : pathScript;
        }
        if (!workDir.startsWith("/")) {
            String pseudoDir = "${HOME}/" + workDir.replaceFirst("^~/?", "") + PSEUDO_DIR;
            script += isCshScript(head) ? "setenv ESPRESSO_PSEUDO \"" + pseudoDir + "\"\n\n" : "export ESPRESSO_PSEUDO=\"" + pseudoDir + "\"\n\n";
        }

        for (String[] step : this.steps) {
            QEInput input = null;
            try {
                input = QERunningType.PW.equals(step[0]) ? new QEInput(step[2]) : null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (input != null) {
                editQEInput(input, workDir);
                step[2] = input.toString();
            }

            String command = step[0] + " -in " + step[1] + " < " + step[1];
            String line = sshData.getJobScriptMPI(this.queueName, command, QERunningType.getLogName(step[1]),
                    QERunningType.getErrName(step[1]));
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

        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, new TransportableFile(submitFile,
                this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote()), true));
        for (String[] step : this.steps) {
            File inpFile = new File(directory, step[1]);
            if (!this.writeFile(inpFile, step[2])) {
                throw new SSHRuntimeException("Cannot create the file: " + inpFile.getPath());
            }
            sshJobUnit.addInputFile(inpFile);

            File binaryFile = new File(new File(this.getServerBinDirectory(), "bin"), step[0] + ".gz");
            if (additionalPath && binaryFile.isFile()) {
                sshJobUnit.addBinaryFile(binaryFile);
            }
        }

        for (File pseudoFile : pseudoFiles) {
            sshJobUnit.addInputFile(new TransportableFile(pseudoFile, workDir + PSEUDO_DIR, false));
        }

        return sshJobUnit;
    }

    @Override
    protected void onSSHJobCanceled() {
        this.steps = null;
    }

    @Override
    protected void onSSHJobPosting() {
        TrackedFile directory = new TrackedFile(this.project.getDirectory());
        directory.setPathForRemote(this.project.getDirectoryPathForRemote());
        for (int i = 0; this.steps != null && i < this.steps.size(); i++) {
            this.deleteFile(new TrackedFile(directory, QERunningType.getLogName(this.steps.get(i)[1])));
            this.deleteFile(new TrackedFile(directory, QERunningType.getErrName(this.steps.get(i)[1])));
        }
        this.deleteFile(new TrackedFile(directory, ".normallyDone"));
    }

    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        // the job is followed until it is done
    }

    // the pw.x outputs of the steps read into the project's results (from the server, if not null)
    public static void readPWOutputs(QEProject project, List<String[]> steps, SSHServer server) {
        TrackedFile directory = new TrackedFile(project.getDirectory());
        directory.setPathForRemote(project.getDirectoryPathForRemote());
        for (int i = 0; steps != null && i < steps.size(); i++) {
            Filoide logFile = FiloideFactory.getInstance().getFiloide(new TrackedFile(directory, QERunningType.getLogName(steps.get(i)[1])), server);
            try {
                if (QERunningType.PW.equals(steps.get(i)[0]) && logFile.isFile()) {
                    project.getProperty().readPWOutput(logFile.getFile());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // the results are back: the pw.x outputs are read into the project's results, and the job is closed.
    @Override
    protected void onSSHJobDone(SSHJob<?> job) {
        readPWOutputs(this.project, this.steps, null);
        job.setCalculating(false);
    }
}
