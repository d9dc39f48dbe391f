/*
 * Builds the two shell scripts that slhmc runs, as name and text pairs kept in scriptList. The DFT
 * script runs pw.x on espresso.in. The NNP script copies the training files in from the parent
 * folder, runs the NNP program once for each set input name, and copies the force field back. The
 * settings (setLocal, the input name setters, setScriptText) have to be called before
 * generateScripts, because it reads them only then. Each command line comes from the SSH data's
 * queue lines if sshData is set, else it is a plain redirection.
 */
package jalvazo.run.ssh.slhmc;

import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.ssh.SSHData;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.qe.QERunningNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// the scripts that slhmc runs in the project folder: a DFT step (pw.x on the QE input that slhmc writes into the
// working folder) and a training of the NNP (the steps of sannp on the training data that the DFT steps made);
// on a server through the queue's command lines, else directly (on this machine with the programs' folders)
public final class HMCSSHScripts {

    public static final String DFT_SCRIPT_NAME = "dft.slhmc.sh";

    public static final String NNP_SCRIPT_NAME = "nnp.slhmc.sh";

    // the input and output of pw.x in the working folder
    public static final String DFT_INP_NAME = "espresso.in";

    public static final String DFT_OUT_NAME = "espresso.out";

    private HMCProject project;
    private SSHData sshData;
    private String queueName;
    /**
     * true until setLocal is called; it picks the plain pw.x command and the MPI queue line, and
     * it is passed to getCommand of the NNP command.
     */
    private boolean unixServer;
    private int numProcesses;
    /**
     * slot 0 is the classical input, 1 the energy training, 2 the charge training; generateScripts
     * pairs each slot by index with its options and exts entries, and skips null or empty slots.
     */
    private String[] nnpInpNames;
    private String scriptHead;
    private String scriptTail;
    private String scriptPath;
    /**
     * null until generateScripts succeeds; each entry is {script file name, script text}.
     */
    private List<String[]> scriptList;

    public HMCSSHScripts(HMCProject project, SSHData sshData, String queueName) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.sshData = sshData;
        this.queueName = queueName;
        this.unixServer = true;
        this.numProcesses = 1;
        this.nnpInpNames = new String[3];
        this.scriptList = null;
    }

    // the programs on this machine, pw.x with so many processes
    public void setLocal(int numProcesses) {
        this.unixServer = false;
        // at least one process, so 0 or -4 both give 1.
        this.numProcesses = Math.max(1, numProcesses);
    }

    public void setNNPInpNameClassical(String name) {
        this.nnpInpNames[0] = name;
    }

    public void setNNPInpNameTrainEnergy(String name) {
        this.nnpInpNames[1] = name;
    }

    public void setNNPInpNameTrainCharge(String name) {
        this.nnpInpNames[2] = name;
    }

    public void setScriptText(String head, String tail, String path) {
        this.scriptHead = head;
        this.scriptTail = tail;
        this.scriptPath = path;
    }

    public List<String[]> getScriptList() {
        return this.scriptList;
    }

    // the packed programs of the scripts, sent with the job
    public void appendBinaryFiles(List<File> binaryFiles) {
        // the folder of the first file is taken as the binary folder; with a null or empty list
        // nothing is added.
        File binaryDir = binaryFiles == null || binaryFiles.isEmpty() ? null : binaryFiles.get(0).getParentFile();
        String[] nnpCommand = new NNPRunningCommand(NNPRunningCommandType.NNP).getCommand(true);
        for (String name : new String[] { nnpCommand == null ? null : nnpCommand[0], "pw.x" }) {
            // only the last name of the command is kept, with ".gz" added, so a command at
            // some/dir/prog gives prog.gz in the binary folder.
            File file = binaryDir == null || name == null ? null : new File(binaryDir, new File(name).getName() + ".gz");
            if (file != null && !binaryFiles.contains(file)) {
                binaryFiles.add(file);
            }
        }
    }

    /**
     * with sshData, the queue's MPI or non-MPI line, which may be null and then makes
     * generateScripts fail; without it, e.g. "cmd 1> log 2> err\n".
     */
    private String line(String command, String logName, String errName, boolean mpi) {
        if (this.sshData != null) {
            return mpi ? this.sshData.getJobScriptMPI(this.queueName, command, logName, errName)
                    : this.sshData.getJobScriptNonMPI(this.queueName, command, logName, errName);
        }
        return command + " 1> " + logName + " 2> " + errName + "\n";
    }

    private String script(String body) {
        // a null or empty head falls back to a plain sh shebang.
        String head = this.scriptHead == null || this.scriptHead.isEmpty() ? "#!/bin/sh\n" : this.scriptHead;
        // the script stops with exit 1 if it cannot enter the dat folder, so the "../" copies
        // below always refer to its parent.
        return head + (this.scriptPath == null ? "" : this.scriptPath) + "\ncd " + this.project.getDatDirectoryName()
                + " || exit 1\n" + body + (this.scriptTail == null ? "" : this.scriptTail);
    }

    public boolean generateScripts(File binaryDir) {
        // locally there is no queue line, so the process count goes into the pw.x command itself,
        // and line gets mpi=false.
        String pwCommand = this.unixServer ? "pw.x -in " + DFT_INP_NAME
                : String.join(" ", QERunningNode.getCommand("pw.x", DFT_INP_NAME, this.numProcesses));
        String dft = this.line(pwCommand, DFT_OUT_NAME, "espresso.err", this.unixServer);
        // on failure scriptList keeps its earlier value.
        if (dft == null) {
            return false;
        }

        String ffield = ForceFieldUtil.getNeuralMDFileName();
        // the force field is removed first and copied in only if the parent has one, so a stale
        // local copy is never trained on.
        String nnp = "cp ../" + this.project.getNNPBehlerFileName() + " .\ncp ../" + this.project.getTrainFileName()
                + " nnp.train.data\nrm -f " + ffield + "\n[ -f ../" + ffield + " ] && cp ../" + ffield + " .\n";
        String[] options = { "--classical", "--train", "--train" };
        String[] exts = { "classical", "train", "train_q" };
        for (int i = 0; i < this.nnpInpNames.length; i++) {
            if (this.nnpInpNames[i] == null || this.nnpInpNames[i].isEmpty()) {
                continue;
            }

            NNPRunningCommand command = new NNPRunningCommand(NNPRunningCommandType.NNP);
            command.setOption(options[i]);
            // each NNP run uses one process and a non-MPI line.
            command.setProcess(1);
            String[] words = command.getCommand(this.unixServer);
            String line = words == null ? null : this.line(String.join(" ", words), "log.nnp." + exts[i], "err.nnp." + exts[i], false);
            if (line == null) {
                return false;
            }
            // the trim drops the line's trailing newline so that "|| exit 1" stays on the same
            // line, stopping the script at the first failing run.
            nnp += "cp ../" + this.nnpInpNames[i] + " " + this.project.getNNPInpFileName() + "\n" + line.trim() + " || exit 1\n";
        }
        nnp += "cp " + ffield + " ../" + ffield + "\n";

        // the list is replaced only after every line has been built.
        this.scriptList = new ArrayList<>();
        this.scriptList.add(new String[] { DFT_SCRIPT_NAME, this.script(dft) });
        this.scriptList.add(new String[] { NNP_SCRIPT_NAME, this.script(nnp) });
        return true;
    }
}
