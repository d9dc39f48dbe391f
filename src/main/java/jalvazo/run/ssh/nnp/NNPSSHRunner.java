/*
 * Builds an SSH job for an NNP run and reacts to its submission. getSSHJobUnit first calls
 * prepareAllData, which loads the base input, edits it per step, writes a shell submit script into
 * the project directory and fills the fields with binary paths and input file contents.
 * createSSHJobUnit then packages those fields and the data files into one SSHJobUnit, so it is
 * only meaningful after a successful preparation. Before posting, the log and error file names
 * recorded during preparation are deleted. After posting, a pre-operation runs for each step whose
 * running condition was stored as true in the project status.
 */
package jalvazo.run.ssh.nnp;

import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.Transportable;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.run.RunningType;
import jalvazo.run.nnp.NNPFXInputFactory;
import jalvazo.run.nnp.NNPInputBean;
import jalvazo.run.nnp.NNPInputEditor;
import jalvazo.run.nnp.NNPPreOperation;
import jalvazo.run.nnp.NNPRunningCondition;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each getSSHJobUnit call overwrites the prepared fields, and the posting hooks later read them,
 * so the hooks act on the most recent preparation.
 */
public final class NNPSSHRunner extends SSHRunner<NNPProject> {

    /**
     * Supplies the command, condition, editor and file name lists for every step; the constructor
     * guarantees it is not null.
     */
    private NNPRunningType nnpType;

    /**
     * Base input from the most recent preparation, or null when the factory's bean holds none;
     * every step's edited input and condition check start from it.
     */
    private NNPInput input;

    /**
     * The local nanolabo.sh written by prepareAllData; it stays null when preparation stops early.
     */
    private File submitFile;

    /**
     * Created only when preparation is asked for binaries, so null here means that no binaries are
     * sent.
     */
    private List<File> binaryFiles;

    /**
     * Pairs of {file name, content} sent as input files; entries shorter than two, or with an
     * empty name or content, are dropped when the job unit is built.
     */
    private List<String[]> inputInfoList;

    /**
     * Unlike the other fields this is not reset by prepareAllData; it accumulates names until
     * onSSHJobPosting deletes the files and clears it, and duplicate names collapse because it is
     * a set.
     */
    private Set<String> deletingFileNames;

    /**
     * Rejects a null running type, and also one whose NNP type is null; all prepared state starts
     * as null until the first preparation.
     */
    public NNPSSHRunner(NNPProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);

        if (runningType == null) {
            throw new IllegalArgumentException("runningType is null");
        }

        this.nnpType = runningType.getNNPType();
        if (this.nnpType == null) {
            throw new RuntimeException("nnpType is null.");
        }

        this.input = null;
        this.submitFile = null;
        this.binaryFiles = null;
        this.inputInfoList = null;
        this.deletingFileNames = null;
    }

    /**
     * The flag is passed to prepareAllData as withBinaryFiles; a false result from preparation
     * gives null, while its SSHRuntimeException propagates to the caller.
     */
    @Override
    public SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException {
        boolean status = this.prepareAllData(additionalPath);
        if (!status) {
            return null;
        }

        return this.createSSHJobUnit();
    }

    /**
     * Returns null when there is no submit file, no SSH data or a blank work directory; otherwise
     * the script is targeted at the project's directory path on the server.
     */
    private SSHJobUnit createSSHJobUnit() {
        if (this.submitFile == null) {
            return null;
        }

        SSHData sshData = this.sshServer.getData();
        if (sshData == null) {
            return null;
        }

        String workDir = sshData.getWorkDir();
        workDir = workDir == null ? null : workDir.trim();
        if (workDir == null || workDir.isEmpty()) {
            return null;
        }

        Transportable submitTrans = new TransportableFile(this.submitFile,
                this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote()), true);

        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, submitTrans);

        if (this.binaryFiles != null && !this.binaryFiles.isEmpty()) {
            for (File binaryFile : this.binaryFiles) {
                try {
                    // isFile can throw a SecurityException, so the check sits inside the try;
                    // missing or unreadable binaries are skipped rather than failing the job.
                    if (binaryFile == null || !binaryFile.isFile()) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                sshJobUnit.addBinaryFile(binaryFile);
            }
        }

        if (this.inputInfoList != null && !this.inputInfoList.isEmpty()) {
            for (String[] inputInfo : this.inputInfoList) {
                if (inputInfo == null || inputInfo.length < 2) {
                    continue;
                }
                String name = inputInfo[0];
                if (name == null || name.isEmpty()) {
                    continue;
                }
                String content = inputInfo[1];
                if (content == null || content.isEmpty()) {
                    continue;
                }
                // Converting CRLF before lone CR keeps "a\r\nb\rc" as "a\nb\nc"; in the reverse
                // order the CRLF would become two newlines.
                content = content.replace("\r\n", "\n");
                content = content.replace("\r", "\n");
                sshJobUnit.addInputFile(name, content);
            }
        }

        // Training always sends the train file, adds the test file when insituTest is nonzero and
        // the ReaxFF file when withReaxFF is nonzero; Testing sends only the test file, and any
        // other type sends no data file.
        if (this.nnpType == NNPRunningType.Training) {
            this.addDataFile(sshJobUnit, this.project.getTrainFileName());

            QENamelist namelist = this.input == null ? null : this.input.getNamelist();
            if (namelist != null) {
                QEValue insituTest = namelist.getValue("insituTest");
                if (insituTest != null && insituTest.getIntegerValue() != 0) {
                    this.addDataFile(sshJobUnit, this.project.getTestFileName());
                }
                QEValue withReaxFF = namelist.getValue("withReaxFF");
                if (withReaxFF != null && withReaxFF.getIntegerValue() != 0) {
                    this.addDataFile(sshJobUnit, ForceFieldUtil.getReaxFileName());
                }
            }
        } else if (this.nnpType == NNPRunningType.Testing) {
            this.addDataFile(sshJobUnit, this.project.getTestFileName());
        }

        return sshJobUnit;
    }

    /**
     * Resolves the name against the local project directory and adds it without checking that the
     * file exists; a blank name or a missing directory adds nothing.
     */
    private void addDataFile(SSHJobUnit sshJobUnit, String dataName) {
        if (sshJobUnit == null) {
            return;
        }

        dataName = dataName == null ? null : dataName.trim();
        if (dataName == null || dataName.isEmpty()) {
            return;
        }

        File directory = this.project.getDirectory();
        if (directory == null) {
            return;
        }

        File dataFile = new File(directory, dataName);
        sshJobUnit.addInputFile(dataFile);
    }

    /**
     * Returns false for soft failures such as missing SSH data, blank file names or per-step lists
     * that are too short. It throws for a blank work directory, a missing project directory, a
     * server template without an MPI command, no runnable step, or a failed script write.
     */
    private boolean prepareAllData(boolean withBinaryFiles) throws SSHRuntimeException {
        this.input = null;
        this.submitFile = null;
        this.binaryFiles = null;
        this.inputInfoList = null;

        SSHData sshData = this.sshServer.getData();
        if (sshData == null) {
            return false;
        }

        String workDir = sshData.getWorkDir();
        workDir = workDir == null ? null : workDir.trim();
        if (workDir == null || workDir.isEmpty()) {
            throw new SSHRuntimeException("The work directory is empty.");
        }

        File directory = this.project.getDirectory();
        try {
            if (directory == null || !directory.isDirectory()) {
                throw new SSHRuntimeException("There is not the project directory.");
            }
        } catch (SecurityException e) {
            throw new SSHRuntimeException("Cannot access to the project directory.");
        }

        NNPInputBean inputBean = new NNPFXInputFactory(this.nnpType).getInput(this.project);
        if (inputBean == null) {
            return false;
        }

        this.input = inputBean.getInput();
        NNPBehler behler = inputBean.getBehler();

        // A real input file name is required only when there is a base input, and likewise a
        // Behler file name only when there is a Behler object.
        String realInpName = null;
        if (this.input != null) {
            realInpName = this.project.getRealInpFileName();
            realInpName = realInpName == null ? null : realInpName.trim();
            if (realInpName == null || realInpName.isEmpty()) {
                return false;
            }
        }

        String behlerName = null;
        if (behler != null) {
            behlerName = this.project.getRealBehlerFileName();
            behlerName = behlerName == null ? null : behlerName.trim();
            if (behlerName == null || behlerName.isEmpty()) {
                return false;
            }
        }

        boolean usingGPU = sshData.isUsingGPU(this.queueName);
        List<String[]> commandList = this.nnpType.getUnixCommandList(1, usingGPU);
        if (commandList == null || commandList.isEmpty()) {
            return false;
        }

        List<NNPRunningCondition> conditionList = this.nnpType.getConditionList();
        // The loop indexes every per-step list with the same i as the command list, so each list
        // must be at least that long; extra trailing entries are ignored.
        if (conditionList == null || conditionList.size() < commandList.size()) {
            return false;
        }

        List<NNPInputEditor> inputEditorList = this.nnpType.getInputEditorList(this.project);
        if (inputEditorList == null || inputEditorList.size() < commandList.size()) {
            return false;
        }

        List<String> inpNameList = this.nnpType.getInpNameList(this.project);
        if (inpNameList == null || inpNameList.size() < commandList.size()) {
            return false;
        }

        List<String> logNameList = this.nnpType.getLogNameList(this.project);
        if (logNameList == null || logNameList.size() < commandList.size()) {
            return false;
        }

        List<String> errNameList = this.nnpType.getErrNameList(this.project);
        if (errNameList == null || errNameList.size() < commandList.size()) {
            return false;
        }

        String totCommand = null;

        if (withBinaryFiles) {
            this.binaryFiles = new ArrayList<File>();
        }

        this.inputInfoList = new ArrayList<String[]>();

        // The Behler content is added once, before any step, and does not depend on which steps
        // run.
        if (behler != null && behlerName != null && !behlerName.isEmpty()) {
            this.inputInfoList.add(new String[] { behlerName, behler.toString() });
        }

        NNPProjectProperty projectProperty = this.project.getProperty();
        NNPProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();
        // Conditions are cleared and then one entry is appended per step that reaches the
        // condition check, so an entry's position matches its command index only when no earlier
        // step was skipped before that check; onSSHJobPosted pairs the entries with pre-operations
        // by position.
        if (projectStatus != null) {
            projectStatus.clearRunningConditions();
        }

        for (int i = 0; i < commandList.size(); i++) {
            String[] command = commandList.get(i);
            if (command == null || command.length < 1) {
                continue;
            }

            NNPRunningCondition condition = conditionList.get(i);
            if (condition == null) {
                continue;
            }

            NNPInputEditor inputEditor = inputEditorList.get(i);

            String inpName = inpNameList.get(i);
            inpName = inpName == null ? null : inpName.trim();

            String logName = logNameList.get(i);
            logName = logName == null ? null : logName.trim();
            if (logName == null || logName.isEmpty()) {
                continue;
            }

            String errName = errNameList.get(i);
            errName = errName == null ? null : errName.trim();
            if (errName == null || errName.isEmpty()) {
                continue;
            }

            // The condition is evaluated on the unedited base input, and it is recorded even when
            // it is false.
            boolean runningCond = condition.toRun(this.input);
            if (projectStatus != null) {
                projectStatus.addRunningCondition(runningCond);
            }
            if (!runningCond) {
                continue;
            }

            NNPInput editedInput = null;
            if (this.input != null && inputEditor != null) {
                editedInput = inputEditor.editInput(this.input);
            }

            // Only steps that will actually run register their log and error names for deletion
            // before posting.
            if (this.deletingFileNames == null) {
                this.deletingFileNames = new HashSet<String>();
            }
            this.deletingFileNames.add(logName);
            this.deletingFileNames.add(errName);

            String copyCommand = null;
            // Before each step, its own input file is copied over the name the program reads, for
            // example "cp step.inp real.inp\n"; without both names no copy is emitted.
            if (inpName != null && !inpName.isEmpty() && realInpName != null && !realInpName.isEmpty()) {
                copyCommand = new StringBuilder().append("cp ").append(inpName).append(" ").append(realInpName).append("\n")
                        .toString();
            } else {
                copyCommand = "";
            }

            // Joins the tokens with spaces, so {"x", "-y"} becomes "x -y"; the result is empty
            // only when the tokens themselves are empty.
            String mainCommand = String.join(" ", command);
            if (mainCommand == null || mainCommand.isEmpty()) {
                continue;
            }

            // The SSH data wraps the main command with the log and error names; an empty result is
            // treated as the queue's template lacking an MPI command.
            String mpiCommand = sshData.getJobScriptMPI(this.queueName, mainCommand, logName, errName);
            if (mpiCommand == null || mpiCommand.isEmpty()) {
                throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
            }

            // Steps are joined by a newline, so the copy line of step two directly follows the MPI
            // line of step one.
            if (totCommand == null) {
                totCommand = new StringBuilder().append(copyCommand).append(mpiCommand).toString();
            } else {
                totCommand = new StringBuilder().append(totCommand).append("\n").append(copyCommand).append(mpiCommand)
                        .toString();
            }

            if (withBinaryFiles) {
                // The first command token names the binary, fetched as bin/<name>.gz under the
                // server bin directory. A blank token skips the rest of this iteration, including
                // the edited input added below.
                String binaryName = command[0];
                binaryName = binaryName == null ? null : binaryName.trim();
                if (binaryName == null || binaryName.isEmpty()) {
                    continue;
                }

                File binaryFile = new File(this.getServerBinDirectory(), "bin");
                binaryFile = new File(binaryFile, new StringBuilder().append(binaryName).append(".gz").toString());
                this.binaryFiles.add(binaryFile);
            }

            // Stored under the step's own input name, which the copy command above places at the
            // real input name when the script runs.
            if (editedInput != null && inpName != null && !inpName.isEmpty()) {
                this.inputInfoList.add(new String[] { inpName, editedInput.toString() });
            }
        }

        // Persists the running conditions recorded above, which onSSHJobPosted reads back.
        if (projectProperty != null) {
            projectProperty.saveStatus();
        }

        // No step produced a command, for example when every condition was false.
        if (totCommand == null || totCommand.isEmpty()) {
            throw new SSHRuntimeException("Cannot define the commands of NeuralMD.");
        }

        // The script is assembled in this order: queue head, path setup when binaries are sent,
        // removal of the exit file plus a blank line, the step commands, queue tail, and finally
        // the touch of the completion marker.
        String submitContent = "";

        String scriptHead = sshData.getJobScriptHead(this.queueName);
        if (scriptHead != null) {
            submitContent = new StringBuilder().append(submitContent).append(scriptHead).toString();
        }

        if (withBinaryFiles) {
            String scriptPath = this.getPathSettingScript(scriptHead, workDir);
            if (scriptPath != null && !scriptPath.trim().isEmpty()) {
                submitContent = new StringBuilder().append(submitContent).append(scriptPath).toString();
            }
        }

        String exitName = this.project.getExitFileName();
        exitName = exitName == null ? null : exitName.trim();
        if (exitName != null && !exitName.isEmpty()) {
            submitContent = new StringBuilder().append(submitContent).append("rm -f -r ").append(exitName).append("\n")
                    .toString();
            submitContent = new StringBuilder().append(submitContent).append("\n").toString();
        }

        submitContent = new StringBuilder().append(submitContent).append(totCommand).toString();

        String scriptTail = sshData.getJobScriptTail(this.queueName);
        if (scriptTail != null) {
            submitContent = new StringBuilder().append(submitContent).append(scriptTail).toString();
        }

        submitContent = new StringBuilder().append(submitContent).append("\n").toString();
        // The marker file is created only when execution reaches the end of the script.
        submitContent = new StringBuilder().append(submitContent).append("touch .normallyDone\n").toString();

        if (submitContent.isEmpty()) {
            return false;
        }

        submitContent = submitContent.replace("\r\n", "\n");
        submitContent = submitContent.replace("\r", "\n");

        // Written into the local project directory, replacing any earlier script of the same name.
        this.submitFile = new File(directory, "nanolabo.sh");
        boolean status = this.writeFile(this.submitFile, submitContent);
        if (!status) {
            throw new SSHRuntimeException(
                    new StringBuilder().append("Cannot create the file: ").append(this.submitFile.getPath()).toString());
        }

        // The GPU config is added to the input list after the script is written; it is still sent
        // because createSSHJobUnit reads the list later.
        if (usingGPU) {
            String gpuConf = this.getGpuConf(sshData);
            if (gpuConf != null && !gpuConf.isEmpty()) {
                this.inputInfoList.add(new String[] { this.project.getGpuConfFileName(), gpuConf });
            }
        }

        return true;
    }

    /**
     * Writes one device per line and clamps negatives to zero, so {1, -1, 3} gives "1", "0", "3"
     * each followed by the platform line separator, which createSSHJobUnit later normalizes to
     * "\n".
     */
    private String getGpuConf(SSHData sshData) {
        if (sshData == null) {
            return null;
        }

        int[] gpuDevices = sshData.getGpuDevices(this.queueName);
        if (gpuDevices == null || gpuDevices.length < 1) {
            return null;
        }

        String conf = "";
        for (int gpuDevice : gpuDevices) {
            conf = new StringBuilder().append(conf).append(Math.max(gpuDevice, 0)).toString();
            conf = new StringBuilder().append(conf).append(System.lineSeparator()).toString();
        }

        return conf;
    }

    @Override
    protected void onSSHJobCanceled() {
    }

    /**
     * Deletes the previous log and error files named during preparation; when the project has a
     * remote directory path, the directory is wrapped as a TrackedFile carrying that path so every
     * deleted file does too.
     */
    @Override
    protected void onSSHJobPosting() {
        if (this.deletingFileNames == null || this.deletingFileNames.isEmpty()) {
            return;
        }

        File directory = this.project.getDirectory();
        if (directory == null) {
            return;
        }
        if (this.project.getDirectoryPathForRemote() != null) {
            TrackedFile directoryTracked = new TrackedFile(directory);
            directoryTracked.setPathForRemote(this.project.getDirectoryPathForRemote());
            directory = directoryTracked;
        }

        for (String name : this.deletingFileNames) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            TrackedFile file = new TrackedFile(directory, name);
            this.deleteFile(file);
        }

        // Clearing the set keeps the next preparation from deleting these names again.
        this.deletingFileNames.clear();
    }

    /**
     * Runs pre-operation i with the base input for each true entry i of the saved running
     * conditions; nothing runs when there is no status or when the pre-operation list is shorter
     * than the conditions.
     */
    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        NNPProjectProperty projectProperty = this.project.getProperty();
        NNPProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();
        if (projectStatus == null) {
            return;
        }

        boolean[] runningConds = projectStatus.getRunningConditions();
        if (runningConds == null || runningConds.length < 1) {
            return;
        }

        List<NNPPreOperation> preList = this.nnpType.getPreList();
        if (preList == null || preList.size() < runningConds.length) {
            return;
        }

        for (int i = 0; i < runningConds.length; i++) {
            if (!runningConds[i]) {
                continue;
            }

            NNPPreOperation preOpe = preList.get(i);
            if (preOpe == null) {
                continue;
            }

            preOpe.operate(this.project, this.input);
        }
    }

}
