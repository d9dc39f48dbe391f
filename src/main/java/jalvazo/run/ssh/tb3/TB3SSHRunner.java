/*
 * Builds a remote batch job for a TB3 project. prepareAllData walks the per-step lists from the
 * running type in parallel and writes one Julia script for each step whose condition holds. It
 * then writes a shell submit script that runs those steps in order, and createSSHJobUnit wraps
 * that submit file and the Julia files into an SSHJobUnit. The fields input, submitFile,
 * juliaFiles and deletingFileNames carry state from getSSHJobUnit to the job callbacks, so the
 * callbacks only act after a successful preparation. Before posting, the recorded log and error
 * files are passed to deleteFile; after posting, the pre-operations of steps recorded as run are
 * applied.
 */
package jalvazo.run.ssh.tb3;

import jalvazo.com.path.JuliaPath;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.Transportable;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.input.qe.QEInput;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectStatus;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.RunningType;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;
import jalvazo.run.tb3.TB3FXInputFactory;
import jalvazo.run.tb3.TB3InputEditor;
import jalvazo.run.tb3.TB3PreOperation;
import jalvazo.run.tb3.TB3RunningCondition;
import jalvazo.run.tb3.julia.TB3JuliaWriter;
import jalvazo.run.tb3.type.TB3RunningType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TB3SSHRunner extends SSHRunner<TB3Project> {

    /**
     * Fixed at construction; it supplies every per-step list (commands, conditions, editors,
     * writers, log and error names, pre-operations).
     */
    private TB3RunningType tb3Type;

    /**
     * Unedited input read by prepareAllData; it stays null until then or when preparation fails,
     * which makes createSSHJobUnit and onSSHJobPosted return early.
     */
    private QEInput input;

    private File submitFile;

    /**
     * Julia scripts of the steps that passed every check, in step order.
     */
    private List<File> juliaFiles;

    /**
     * Created lazily and not reset by prepareAllData, so names from several preparations
     * accumulate until onSSHJobPosting clears them; being a set, a name shared by two steps is
     * kept once.
     */
    private Set<String> deletingFileNames;

    public TB3SSHRunner(TB3Project project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);

        // super has already received runningType, but this check must come before getTB3Type
        // dereferences it.
        if (runningType == null) {
            throw new IllegalArgumentException("runningType is null");
        }

        this.tb3Type = runningType.getTB3Type();
        if (tb3Type == null) {
            throw new RuntimeException("tb3Type is null.");
        }

        // Left empty until getSSHJobUnit prepares the job.
        this.input = null;
        this.submitFile = null;
        this.juliaFiles = null;

        this.deletingFileNames = null;
    }

    @Override
    public SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException {
        // A false result gives null, while the exceptions thrown during preparation propagate to
        // the caller.
        boolean status = this.prepareAllData(additionalPath);
        if (!status) {
            return null;
        }

        return this.createSSHJobUnit();
    }

    /**
     * Checks the prepared state again and returns null instead of throwing when any part is
     * missing or the work directory is blank.
     */
    private SSHJobUnit createSSHJobUnit() {
        if (this.input == null) {
            return null;
        }

        if (this.submitFile == null) {
            return null;
        }

        if (this.juliaFiles == null || this.juliaFiles.isEmpty()) {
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

        // The submit file is sent to the server-side path that sshServer derives from the
        // project's remote directory path.
        Transportable submitTrans = new TransportableFile(this.submitFile, this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote()), true);
        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, submitTrans);

        for (File juliaFile : this.juliaFiles) {
            if (juliaFile != null) {
                sshJobUnit.addInputFile(juliaFile);
            }
        }

        return sshJobUnit;
    }

    /**
     * Clears the previous results first so that a failed run leaves nothing stale for
     * createSSHJobUnit. Missing SSH data gives false, but a blank work directory or a missing
     * project directory throws.
     */
    private boolean prepareAllData(boolean withBinaryFiles) throws SSHRuntimeException {
        this.input = null;
        this.submitFile = null;
        this.juliaFiles = null;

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

        this.input = new TB3FXInputFactory(this.tb3Type).getInput(this.project);
        if (this.input == null) {
            return false;
        }

        String numProcs = sshData.numProcsOfMPI(this.queueName);
        numProcs = numProcs == null ? null : numProcs.trim();

        List<String[]> commandList = this.tb3Type.getUnixCommandList(this.project, numProcs);
        if (commandList == null || commandList.isEmpty()) {
            return false;
        }

        List<TB3RunningCondition> conditionList = this.tb3Type.getConditionList();
        // Index i in every list describes the same step, so each list must be at least as long as
        // commandList; any extra entries are ignored.
        if (conditionList == null || conditionList.size() < commandList.size()) {
            return false;
        }

        List<TB3InputEditor> inputEditorList = this.tb3Type.getInputEditorList(this.project);
        if (inputEditorList == null || inputEditorList.size() < commandList.size()) {
            return false;
        }

        List<TB3JuliaWriter> juliaWriterList = this.tb3Type.getJuliaWriterList(this.project);
        if (juliaWriterList == null || juliaWriterList.size() < commandList.size()) {
            return false;
        }

        List<String> logNameList = this.tb3Type.getLogNameList(this.project);
        if (logNameList == null || logNameList.size() < commandList.size()) {
            return false;
        }

        List<String> errNameList = this.tb3Type.getErrNameList(this.project);
        if (errNameList == null || errNameList.size() < commandList.size()) {
            return false;
        }

        String totCommand = null;
        this.juliaFiles = new ArrayList<File>();

        TB3ProjectProperty projectProperty = this.project.getProperty();
        TB3ProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();
        if (projectStatus != null) {
            // Cleared before the loop, so the status holds one entry for each step that reaches
            // condition evaluation in this run.
            projectStatus.clearRunningConditions();
        }

        for (int i = 0; i < commandList.size(); i++) {
            String[] command = commandList.get(i);
            if (command == null || command.length < 1) {
                continue;
            }

            TB3RunningCondition condition = conditionList.get(i);
            if (condition == null) {
                continue;
            }

            TB3InputEditor inputEditor = inputEditorList.get(i);
            if (inputEditor == null) {
                continue;
            }

            TB3JuliaWriter juliaWriter = juliaWriterList.get(i);
            if (juliaWriter == null) {
                continue;
            }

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

            // The condition is tested against the unedited input and recorded in the status even
            // when it is false.
            boolean runningCond = condition.toRun(this.project, this.input);
            if (projectStatus != null) {
                projectStatus.addRunningCondition(runningCond);
            }

            if (!runningCond) {
                continue;
            }

            // Every editor receives the same original input, so edits made for one step do not
            // carry into the next.
            QEInput editedInput = inputEditor.editInput(this.input);
            if (editedInput == null) {
                continue;
            }

            File juliaFile = juliaWriter.writeJuliaScript(editedInput);
            if (juliaFile == null) {
                continue;
            }

            this.juliaFiles.add(juliaFile);

            // Log and error names are recorded only after the step's Julia file was written.
            if (this.deletingFileNames == null) {
                this.deletingFileNames = new HashSet<String>();
            }
            this.deletingFileNames.add(logName);
            this.deletingFileNames.add(errName);

            // The command parts are joined with single spaces, e.g. {"julia", "scf.jl"} becomes
            // "julia scf.jl".
            String mainCommand = String.join(" ", command);
            if (mainCommand == null || mainCommand.isEmpty()) {
                continue;
            }

            // A missing job line aborts the whole preparation, even though Julia files for earlier
            // steps have already been written.
            String juliaCommand = sshData.getJobScriptNonMPI(this.queueName, mainCommand, logName, errName);
            if (juliaCommand == null || juliaCommand.isEmpty()) {
                throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
            }

            // When the gzip setting is enabled, only step 0 of SCF, OPTIMIZ, DOS or BAND gets an
            // extra line that compresses the prefixed XML file right after that step's command.
            if (JuliaPath.getInstance().usingTB3GzipXML()
                    && ((this.tb3Type == TB3RunningType.SCF && i == 0)
                    || (this.tb3Type == TB3RunningType.OPTIMIZ && i == 0)
                    || (this.tb3Type == TB3RunningType.DOS && i == 0)
                    || (this.tb3Type == TB3RunningType.BAND && i == 0))) {
                String gzipCommand = "gzip " + TB3Project.getPrefixedName(".xml") + "\n";
                juliaCommand = juliaCommand + gzipCommand;
            }

            // Step commands are joined by newlines, so they run one after another in list order.
            if (totCommand == null) {
                totCommand = juliaCommand;
            } else {
                totCommand = totCommand + "\n" + juliaCommand;
            }
        }
        // The status is saved before the empty-command check, so the recorded conditions persist
        // even when the method then throws.
        if (projectProperty != null) {
            projectProperty.saveStatus();
        }

        if (totCommand == null || totCommand.isEmpty()) {
            throw new SSHRuntimeException("Cannot define the script files of Julia.");
        }

        // The script consists of the queue head, the Julia PATH setup, the step commands, the
        // queue tail, and finally a marker file that is created only once the commands before it
        // have run.
        String submitContent = "";

        String scriptHead = sshData.getJobScriptHead(this.queueName);
        if (scriptHead != null) {
            submitContent += scriptHead;
        }

        String scriptJulia = this.getJuliaSettingScript(scriptHead);
        if (scriptJulia != null && !scriptJulia.isBlank()) {
            submitContent += scriptJulia;
        }

        submitContent += totCommand;

        String scriptTail = sshData.getJobScriptTail(this.queueName);
        if (scriptTail != null) {
            submitContent += scriptTail;
        }

        submitContent += "\n";
        submitContent += "touch .normallyDone\n";

        if (submitContent.isEmpty()) {
            return false;
        }

        // CRLF must be replaced before a lone CR; in the other order, "\r\n" would become "\n\n"
        // and double every line break.
        submitContent = submitContent.replace("\r\n", "\n");
        submitContent = submitContent.replace("\r", "\n");

        // The file goes into the local project directory under a fixed name, so each preparation
        // overwrites the previous submit file.
        this.submitFile = new File(directory, "nanolabo.sh");

        boolean status = writeFile(this.submitFile, submitContent);
        if (!status) {
            throw new SSHRuntimeException("Cannot create the file: " + this.submitFile.getPath());
        }

        return true;
    }

    private String getJuliaSettingScript(String head) {
        String script = "";

        if (this.isCshScript(head)) {
            // head -n 1 keeps only the first match, so a single Julia directory is added even when
            // several versions are installed.
            script += "set juliaPath = `find ${HOME} -path \"${HOME}/julia*/bin\" | head -n 1`\n";
            script += "\n";
            script += "if (\"${juliaPath}\" != \"\") then\n";
            // In csh, $?path is 1 only when the variable is defined, which avoids expanding an
            // unset path.
            script += "  if !($?path) then\n";
            script += "    set path = ( ${juliaPath} )\n";
            script += "  else\n";
            script += "    set path = ( ${path} ${juliaPath} )\n";
            script += "  endif\n";
            script += "endif\n";
            script += "\n";

        } else {
            script += "juliaPath=`find ${HOME} -path \"${HOME}/julia*/bin\" | head -n 1`\n";
            script += "\n";
            script += "if [ ! -z \"${juliaPath}\" ]; then\n";
            // An empty PATH would otherwise gain a leading colon, which adds the current directory
            // to the search path.
            script += "  if [ -z \"${PATH}\" ]; then\n";
            script += "    export PATH=\"${juliaPath}\"\n";
            script += "  else\n";
            script += "    export PATH=\"${PATH}:${juliaPath}\"\n";
            script += "  fi\n";
            script += "fi\n";
            script += "\n";
        }

        return script;
    }

    @Override
    protected void onSSHJobCanceled() {
    }

    /**
     * Deletes the recorded log and error files so that output from earlier runs is not mistaken
     * for the new job's output, then clears the set so the next job starts fresh.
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
        // When the project has a remote directory path, the directory is wrapped in a TrackedFile
        // that carries it, and each file built from it below is also a TrackedFile.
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

        this.deletingFileNames.clear();
    }

    /**
     * For each index i whose recorded condition is true, applies pre-operation i with the original
     * unedited input; preList must be at least as long as the recorded conditions, or nothing is
     * done.
     */
    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        if (this.input == null) {
            return;
        }

        TB3ProjectProperty projectProperty = this.project.getProperty();
        TB3ProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();
        if (projectStatus == null) {
            return;
        }

        boolean[] runningConds = projectStatus.getRunningConditions();
        if (runningConds == null || runningConds.length < 1) {
            return;
        }

        List<TB3PreOperation> preList = this.tb3Type.getPreList();
        if (preList == null || preList.size() < runningConds.length) {
            return;
        }

        for (int i = 0; i < runningConds.length; i++) {
            if (runningConds[i]) {
                TB3PreOperation preOpe = preList.get(i);
                if (preOpe != null) {
                    preOpe.operate(this.project, this.input);
                }
            }
        }
    }
}
