package jalvazo.run.ssh.qe;

import jalvazo.com.env.Environments;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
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

    // the lines of the job script that give pw.x the pseudos folder of a relative work folder (ESPRESSO_PSEUDO)
    public static String getPseudoScript(String workDir, boolean csh) {
        String pseudoDir = "${HOME}/" + workDir.replaceFirst("^~/?", "") + PSEUDO_DIR;
        return workDir.startsWith("/") ? "" : csh ? "setenv ESPRESSO_PSEUDO \"" + pseudoDir + "\"\n\n" : "export ESPRESSO_PSEUDO=\"" + pseudoDir + "\"\n\n";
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
        String workDir = this.getWorkDir();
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

        String script = this.getScriptHead(workDir, additionalPath);
        script += getPseudoScript(workDir, isCshScript(script));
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
            script += this.getMPILine(command, QERunningType.getLogName(step[1]), QERunningType.getErrName(step[1]));
        }

        SSHJobUnit sshJobUnit = this.createSubmitUnit(workDir, script);
        for (String[] step : this.steps) {
            File inpFile = new File(this.project.getDirectory(), step[1]);
            if (!this.writeFile(inpFile, step[2])) {
                throw new SSHRuntimeException("Cannot create the file: " + inpFile.getPath());
            }
            sshJobUnit.addInputFile(inpFile);
            this.addServerBinary(sshJobUnit, step[0], additionalPath);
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
        List<String> names = new ArrayList<>();
        for (int i = 0; this.steps != null && i < this.steps.size(); i++) {
            names.addAll(List.of(QERunningType.getLogName(this.steps.get(i)[1]), QERunningType.getErrName(this.steps.get(i)[1])));
        }
        this.deleteFiles(names);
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
