/*
 * Prepares and packages a remote SSH job that runs an SLHMC calculation built from a QE input, an
 * NNP input and the parent project's NNP training setup. getSSHJobUnit first calls prepareAllData,
 * which rebuilds this runner's fields from the project: input texts, the local submit script,
 * helper scripts, binaries, pseudopotentials and force-field files. createSSHJobUnit then turns
 * those fields into an SSHJobUnit. The same fields are read later by the overridden hooks:
 * deletingFileNames by onSSHJobPosting, restartMode by onSSHJobPosted and scriptTransies by
 * getAuxiliaryScriptFiles. Those hooks therefore only see useful values after a job unit has been
 * prepared.
 */
package jalvazo.run.ssh.slhmc;

import jalvazo.com.file.FileTools;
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
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.slhmc.HMCInput;
import jalvazo.project.Project;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningType;
import jalvazo.run.nnp.NNPInputBean;
import jalvazo.run.nnp.NNPInputEditor;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.nnp.NNPRunningCondition;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.run.slhmc.HMCFXInputFactory;
import jalvazo.run.slhmc.HMCFXInputModulatorNNP;
import jalvazo.run.slhmc.HMCFXInputModulatorQE;
import jalvazo.run.slhmc.HMCRunningNode;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;
import jalvazo.run.ssh.qe.QESSHRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HMCSSHRunner extends SSHRunner<HMCProject> {

    /**
     * Reuses the QE runner's pseudopotential directory, so pseudopotentials land at the same place
     * under the work directory as for a plain QE job.
     */
    private static final String PSEUDO_DIR = QESSHRunner.PSEUDO_DIR;

    private static final String NNP_FILE_NAME = ForceFieldUtil.getNeuralMDFileName();
    /**
     * Name of the uploaded copy of the local NNP file; the submit script renames it to
     * NNP_FILE_NAME on the server.
     */
    private static final String NNP_FILE_NAME_INI = NNP_FILE_NAME + ".ini";

    private static final String REAX_FILE_NAME = ForceFieldUtil.getReaxFileName();

    /**
     * Stays true unless the HMC namelist has restart = 0. It decides whether the submit script
     * wipes the data directory and whether onSSHJobPosted clears the project directory.
     */
    private boolean restartMode;
    private File submitFile;
    private List<File> binaryFiles;
    /**
     * Each entry is {file name, file text}; createSSHJobUnit sends each one as an input file.
     */
    private List<String[]> inpInfoList;
    private List<File> pseudoFiles;
    private File reaxffFile;
    private List<File> scriptFiles;
    /**
     * Built in createSSHJobUnit from scriptFiles, with the submit script's server directory as the
     * target, and handed out by getAuxiliaryScriptFiles.
     */
    private List<Transportable> scriptTransies;
    private File nnpFile;
    /**
     * prepareAllData does not reset this set, so names build up until onSSHJobPosting deletes the
     * files and clears it.
     */
    private Set<String> deletingFileNames;

    /**
     * Everything but restartMode starts null; prepareAllData fills the fields.
     */
    public HMCSSHRunner(HMCProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);

        this.restartMode = true;
        this.submitFile = null;
        this.binaryFiles = null;
        this.inpInfoList = null;
        this.pseudoFiles = null;
        this.reaxffFile = null;
        this.scriptFiles = null;
        this.nnpFile = null;
        this.deletingFileNames = null;
    }

    @Override
    public SSHJobUnit getSSHJobUnit(boolean additionalPath) throws SSHRuntimeException {
        // additionalPath is passed on as withBinaryFile. A false result gives a null unit, while
        // SSHRuntimeExceptions from preparation propagate to the caller.
        boolean status = this.prepareAllData(additionalPath);
        if (!status) {
            return null;
        }

        return this.createSSHJobUnit();
    }

    /**
     * Returns null unless a submit file exists, at least one input entry exists and the work
     * directory is non-blank.
     */
    private SSHJobUnit createSSHJobUnit() {
        if (this.submitFile == null) {
            return null;
        }

        if (this.inpInfoList == null || this.inpInfoList.isEmpty()) {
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

        // The server directory of this submit script is reused below as the destination of the
        // helper scripts.
        Transportable submitTrans = new TransportableFile(this.submitFile,
                this.sshServer.getPathOnServer(project.getDirectoryPathForRemote()), true);

        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, submitTrans);

        if (this.binaryFiles != null && !this.binaryFiles.isEmpty()) {
            for (File binaryFile : this.binaryFiles) {
                try {
                    // isFile can throw SecurityException. Missing or inaccessible binaries are
                    // skipped with a stack trace, and the unit is still built.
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

        for (String[] inpInfo : this.inpInfoList) {
            // Entries with a missing name or empty text are skipped without notice, so an input
            // whose toString is empty produces no file.
            if (inpInfo == null || inpInfo.length < 2) {
                continue;
            }

            String name = inpInfo[0];
            if (name == null || name.isEmpty()) {
                continue;
            }

            String content = inpInfo[1];
            if (content == null || content.isEmpty()) {
                continue;
            }

            // CRLF must be replaced before a lone CR. Replacing CR first would turn each CRLF into
            // two newlines. For example, "a\r\nb\rc" becomes "a\nb\nc".
            content = content.replace("\r\n", "\n");
            content = content.replace("\r", "\n");
            sshJobUnit.addInputFile(name, content);
        }

        if (this.pseudoFiles != null && !this.pseudoFiles.isEmpty()) {
            for (File pseudoFile : this.pseudoFiles) {
                if (pseudoFile != null) {
                    // Pseudopotentials go to workDir + PSEUDO_DIR, built from the same work
                    // directory that was passed to QESSHRunner.editQEInput during preparation.
                    sshJobUnit.addInputFile(new TransportableFile(pseudoFile,
                            workDir + PSEUDO_DIR, false));
                }
            }
        }

        try {
            // reaxffFile is only set when the NNP namelist enables withReaxFF, and it is only sent
            // if it exists on disk.
            if (this.reaxffFile != null) {
                if (this.reaxffFile.isFile()) {
                    sshJobUnit.addInputFile(this.reaxffFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.scriptFiles != null && !this.scriptFiles.isEmpty()) {
            // The list is reused and cleared, so repeated calls do not pile up duplicate entries.
            if (this.scriptTransies == null) {
                this.scriptTransies = new ArrayList<Transportable>();
            } else {
                this.scriptTransies.clear();
            }

            String dirPath = submitTrans.getDirectoryPathOnServer();
            for (File scriptFile : this.scriptFiles) {
                try {
                    if (scriptFile == null || !scriptFile.isFile()) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                Transportable scriptTrans = new TransportableFile(scriptFile, dirPath, true);

                this.scriptTransies.add(scriptTrans);
            }
        }

        try {
            // nnpFile is the .ini copy made in prepareAllData when initialTrain is below 1.
            if (this.nnpFile != null) {
                if (this.nnpFile.isFile()) {
                    sshJobUnit.addInputFile(this.nnpFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sshJobUnit;
    }

    /**
     * Returns false when project data or a file name is missing. It throws SSHRuntimeException for
     * a blank work directory, a missing project directory, an undefined command, a missing run
     * script or a failed write. As side effects it writes nanolabo.sh and the helper scripts into
     * the local project directory.
     */
    private boolean prepareAllData(boolean withBinaryFile) throws SSHRuntimeException {
        this.restartMode = true;

        // Clears results of an earlier call so they cannot leak into this one. scriptTransies and
        // deletingFileNames are not reset here.
        this.submitFile = null;
        this.binaryFiles = null;
        this.inpInfoList = null;
        this.pseudoFiles = null;
        this.reaxffFile = null;
        this.scriptFiles = null;
        this.nnpFile = null;

        // The NNP project comes from the parent project; without it nothing is prepared.
        Project rootProject = this.project.getParent();
        NNPProject nnpProject = rootProject == null ? null : rootProject.getNNPProject();
        if (nnpProject == null) {
            return false;
        }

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
        // isDirectory can throw SecurityException, which is turned into an SSHRuntimeException
        // here.
        try {
            if (directory == null || !directory.isDirectory()) {
                throw new SSHRuntimeException("There is not the project directory.");
            }
        } catch (SecurityException e) {
            throw new SSHRuntimeException("Cannot access to the project directory.");
        }

        HMCInput input = new HMCFXInputFactory().getInput(this.project);
        if (input == null) {
            return false;
        }

        QEInput qeInput = new HMCFXInputModulatorQE(this.project).getQEInput();
        if (qeInput == null) {
            return false;
        }
        // Pseudopotential files are collected before editQEInput changes the input with the remote
        // work directory.
        this.pseudoFiles = QESSHRunner.extractPseudoFiles(qeInput);
        QESSHRunner.editQEInput(qeInput, workDir);

        NNPInputBean nnpInputBean = new HMCFXInputModulatorNNP(this.project).getNNPInputBean();
        if (nnpInputBean == null) {
            return false;
        }

        NNPInput nnpInput = nnpInputBean.getInput();
        if (nnpInput == null) {
            return false;
        }

        NNPBehler nnpBehler = nnpInputBean.getBehler();
        if (nnpBehler == null) {
            return false;
        }

        String inpName = this.project.getRealInpFileName();
        inpName = inpName == null ? null : inpName.trim();
        if (inpName == null || inpName.isEmpty()) {
            return false;
        }

        String qeInpName = this.project.getQEInpFileName();
        qeInpName = qeInpName == null ? null : qeInpName.trim();
        if (qeInpName == null || qeInpName.isEmpty()) {
            return false;
        }

        String nnpInpName = this.project.getNNPInpFileName();
        nnpInpName = nnpInpName == null ? null : nnpInpName.trim();
        if (nnpInpName == null || nnpInpName.isEmpty()) {
            return false;
        }

        String nnpBehlerName = this.project.getNNPBehlerFileName();
        nnpBehlerName = nnpBehlerName == null ? null : nnpBehlerName.trim();
        if (nnpBehlerName == null || nnpBehlerName.isEmpty()) {
            return false;
        }

        String logName = this.project.getLogFileName();
        logName = logName == null ? null : logName.trim();
        if (logName == null || logName.isEmpty()) {
            return false;
        }

        String errName = this.project.getErrFileName();
        errName = errName == null ? null : errName.trim();
        if (errName == null || errName.isEmpty()) {
            return false;
        }

        String datDirName = this.project.getDatDirectoryName();
        datDirName = datDirName == null ? null : datDirName.trim();
        if (datDirName == null || datDirName.isEmpty()) {
            return false;
        }

        // The three lists are read in parallel: index 0 is the classical stage, 1 is energy
        // training and 2 is charge training. Each list therefore needs at least three entries.
        List<NNPRunningCondition> nnpConditionList = NNPRunningType.Training.getConditionList();
        if (nnpConditionList == null || nnpConditionList.size() < 3) {
            return false;
        }

        List<NNPInputEditor> nnpInpEditorList = NNPRunningType.Training.getInputEditorList(nnpProject, false);
        if (nnpInpEditorList == null || nnpInpEditorList.size() < 3) {
            return false;
        }

        List<String> nnpInpNameList = NNPRunningType.Training.getInpNameList(nnpProject);
        if (nnpInpNameList == null || nnpInpNameList.size() < 3) {
            return false;
        }

        String nnpInpNameClassical = null;
        String nnpInpNameTrainEnergy = null;
        String nnpInpNameTrainCharge = null;
        NNPRunningCondition nnpCondition = null;

        // A stage's input name is kept only when its condition accepts nnpInput. A stage left null
        // gets no input file, and null is also what HMCSSHScripts receives for it.
        nnpCondition = nnpConditionList.get(0);
        if (nnpCondition != null && nnpCondition.toRun(nnpInput)) {
            nnpInpNameClassical = nnpInpNameList.get(0);
            nnpInpNameClassical = nnpInpNameClassical == null ? null : nnpInpNameClassical.trim();
        }

        nnpCondition = nnpConditionList.get(1);
        if (nnpCondition != null && nnpCondition.toRun(nnpInput)) {
            nnpInpNameTrainEnergy = nnpInpNameList.get(1);
            nnpInpNameTrainEnergy = nnpInpNameTrainEnergy == null ? null : nnpInpNameTrainEnergy.trim();
        }

        nnpCondition = nnpConditionList.get(2);
        if (nnpCondition != null && nnpCondition.toRun(nnpInput)) {
            nnpInpNameTrainCharge = nnpInpNameList.get(2);
            nnpInpNameTrainCharge = nnpInpNameTrainCharge == null ? null : nnpInpNameTrainCharge.trim();
        }

        if (this.deletingFileNames == null) {
            this.deletingFileNames = new HashSet<String>();
        }
        // Log and error file names are queued so that onSSHJobPosting deletes the local copies
        // before the job is posted.
        this.deletingFileNames.add(logName);
        this.deletingFileNames.add(errName);

        this.inpInfoList = new ArrayList<String[]>();

        // The HMC, QE, NNP and Behler inputs are always sent, in this order.
        this.inpInfoList.add(new String[] { inpName, input.toString() });
        this.inpInfoList.add(new String[] { qeInpName, qeInput.toString() });
        this.inpInfoList.add(new String[] { nnpInpName, nnpInput.toString() });
        this.inpInfoList.add(new String[] { nnpBehlerName, nnpBehler.toString() });

        if (nnpInpNameClassical != null && !nnpInpNameClassical.isEmpty()) {
            NNPInputEditor nnpInpEditor = nnpInpEditorList.get(0);
            // Each stage edits the same base nnpInput. If the edit returns null, that stage's file
            // is dropped, but its name is still passed to HMCSSHScripts.
            NNPInput editedNNPInput = nnpInpEditor.editInput(nnpInput);
            if (editedNNPInput != null) {
                this.inpInfoList.add(new String[] { nnpInpNameClassical, editedNNPInput.toString() });
            }
        }

        if (nnpInpNameTrainEnergy != null && !nnpInpNameTrainEnergy.isEmpty()) {
            NNPInputEditor nnpInpEditor = nnpInpEditorList.get(1);
            NNPInput editedNNPInput = nnpInpEditor.editInput(nnpInput);
            if (editedNNPInput != null) {
                this.inpInfoList.add(new String[] { nnpInpNameTrainEnergy, editedNNPInput.toString() });
            }
        }

        if (nnpInpNameTrainCharge != null && !nnpInpNameTrainCharge.isEmpty()) {
            NNPInputEditor nnpInpEditor = nnpInpEditorList.get(2);
            NNPInput editedNNPInput = nnpInpEditor.editInput(nnpInput);
            if (editedNNPInput != null) {
                this.inpInfoList.add(new String[] { nnpInpNameTrainCharge, editedNNPInput.toString() });
            }
        }

        QENamelist nnpNamelist = nnpInput.getNamelist();
        QEValue nnpValue = nnpNamelist == null ? null : nnpNamelist.getValue("withReaxFF");
        // Any nonzero integer, such as 1 or -1, enables ReaxFF. The file is looked up in the NNP
        // project's directory, not in this project's directory.
        if (nnpValue != null && nnpValue.getIntegerValue() != 0) {
            File nnpDirectory = nnpProject.getDirectory();
            this.reaxffFile = nnpDirectory == null ? null : new File(nnpDirectory, REAX_FILE_NAME);
        }

        // Builds the SLHMC command with the --calc option for one process, outside a queue. Its
        // tokens are joined with spaces, so ["x", "--calc"] gives "x --calc", and the first token
        // is treated as the binary name.
        NNPRunningCommand hmcObjCommand = new NNPRunningCommand(NNPRunningCommandType.SLHMC);
        hmcObjCommand.setQueue(false);
        hmcObjCommand.setOption("--calc");
        hmcObjCommand.setProcess(1);

        String[] hmcCommand = hmcObjCommand.getCommand(true);
        String hmcStrCommand = null;
        if (hmcCommand != null && hmcCommand.length > 0) {
            hmcStrCommand = String.join(" ", hmcCommand);
        }
        if (hmcStrCommand == null || hmcStrCommand.isEmpty()) {
            throw new SSHRuntimeException("The command of NeuralMD/SLHMC is not defined.");
        }

        File binaryDir = null;
        if (withBinaryFile) {
            String binaryNameHMC = hmcCommand[0];
            binaryNameHMC = binaryNameHMC == null ? null : binaryNameHMC.trim();
            if (binaryNameHMC == null || binaryNameHMC.isEmpty()) {
                return false;
            }

            // The binary is taken gzipped from the "bin" subdirectory of the server binary
            // directory. For a first token "x", the file is bin/x.gz.
            binaryDir = new File(this.getServerBinDirectory(), "bin");
            this.binaryFiles = new ArrayList<File>();
            this.binaryFiles.add(new File(binaryDir, binaryNameHMC + ".gz"));
        }

        // The submit script is built in this order: job head, path setup, data-directory reset,
        // NNP file placement, run command, job tail and done marker.
        String submitContent = "";

        String scriptHead = sshData.getJobScriptHead(this.queueName);
        if (scriptHead != null) {
            submitContent += scriptHead;
        }

        String scriptPath = null;
        if (withBinaryFile) {
            scriptPath = this.getPathSettingScript(scriptHead, workDir);
            if (scriptPath != null && !scriptPath.trim().isEmpty()) {
                submitContent += scriptPath;
            }
        }

        QEValue value = null;
        QENamelist namelist = input.getNamelist();

        // restart == 0 marks a fresh run, whose data directory is removed and recreated. A missing
        // restart value keeps restartMode true.
        value = namelist == null ? null : namelist.getValue("restart");
        if (value != null && value.getIntegerValue() == 0) {
            this.restartMode = false;

            submitContent += "rm -f -r " + datDirName + "\n";
            submitContent += "mkdir -p " + datDirName + "\n";
            submitContent += "\n";
        }

        value = namelist == null ? null : namelist.getValue("initialTrain");
        // When initialTrain is 0 or negative, the local NNP file is uploaded as a .ini copy. If
        // the local file is absent or the copy fails, nothing is uploaded and no rename lines are
        // written.
        if (value != null && value.getIntegerValue() < 1) {
            File nnpFile1 = new File(directory, NNP_FILE_NAME);
            File nnpFile2 = new File(directory, NNP_FILE_NAME_INI);

            try {
                if (nnpFile1.isFile()) {
                    if (FileTools.copyAllFiles(nnpFile1, nnpFile2, false)) {
                        this.nnpFile = nnpFile2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.nnpFile = null;
            }

            if (this.nnpFile != null) {
                // On restart, an NNP file already on the server, such as one from a previous run,
                // is kept and the .ini copy is discarded; otherwise the copy is installed. A fresh
                // run always overwrites it with the copy.
                if (this.restartMode) {
                    // csh syntax is chosen from the job script head; any other head gets sh-style
                    // tests.
                    if (isCshScript(scriptHead)) {
                        submitContent += "if ( -f " + NNP_FILE_NAME + " ) then\n";
                        submitContent += "  rm -f " + NNP_FILE_NAME_INI + "\n";
                        submitContent += "else\n";
                        submitContent += "  mv " + NNP_FILE_NAME_INI + " " + NNP_FILE_NAME + "\n";
                        submitContent += "endif\n";
                        submitContent += "\n";
                    } else {
                        submitContent += "if [ -f " + NNP_FILE_NAME + " ]; then\n";
                        submitContent += "  rm -f " + NNP_FILE_NAME_INI + "\n";
                        submitContent += "else\n";
                        submitContent += "  mv " + NNP_FILE_NAME_INI + " " + NNP_FILE_NAME + "\n";
                        submitContent += "fi\n";
                        submitContent += "\n";
                    }
                } else {
                    submitContent += "mv " + NNP_FILE_NAME_INI + " " + NNP_FILE_NAME + "\n";
                    submitContent += "\n";
                }
            }
        }

        // The command is wrapped by the non-MPI job script with the log and error names. A null or
        // empty script aborts preparation.
        String scriptMpi = sshData.getJobScriptNonMPI(this.queueName, hmcStrCommand, logName, errName);
        if (scriptMpi == null || scriptMpi.isEmpty()) {
            throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
        }
        submitContent += scriptMpi;

        String scriptTail = sshData.getJobScriptTail(this.queueName);
        if (scriptTail != null) {
            submitContent += scriptTail;
        }

        submitContent += "\n";
        // The marker file .normallyDone is touched after the run command and the script tail.
        submitContent += "touch " + ".normallyDone" + "\n";

        if (submitContent.isEmpty()) {
            return false;
        }
        submitContent = submitContent.replace("\r\n", "\n");
        submitContent = submitContent.replace("\r", "\n");

        // The submit script always has the fixed name nanolabo.sh in the local project directory.
        this.submitFile = new File(directory, "nanolabo.sh");
        boolean submitStatus = writeFile(this.submitFile, submitContent);
        if (!submitStatus) {
            throw new SSHRuntimeException("Cannot create the file: " + this.submitFile.getPath());
        }

        // The helper scripts get the same head, tail and path-setup text as the submit script,
        // plus the three stage names, which may be null.
        HMCSSHScripts objScripts = new HMCSSHScripts(this.project, sshData, this.queueName);
        objScripts.setNNPInpNameClassical(nnpInpNameClassical);
        objScripts.setNNPInpNameTrainEnergy(nnpInpNameTrainEnergy);
        objScripts.setNNPInpNameTrainCharge(nnpInpNameTrainCharge);
        objScripts.setScriptText(scriptHead, scriptTail, scriptPath);
        // binaryDir is null when binaries are not uploaded.
        boolean generatedStatus = objScripts.generateScripts(binaryDir);
        if (!generatedStatus) {
            return false;
        }

        if (withBinaryFile) {
            // This is the same list that createSSHJobUnit later uploads as binaries.
            objScripts.appendBinaryFiles(this.binaryFiles);
        }

        List<String[]> scriptList = objScripts.getScriptList();
        if (scriptList != null && !scriptList.isEmpty()) {
            for (String[] script : scriptList) {
                if (script == null || script.length < 2) {
                    continue;
                }

                String scriptName = script[0];
                scriptName = scriptName == null ? null : scriptName.trim();
                if (scriptName == null || scriptName.isEmpty()) {
                    continue;
                }

                String scriptContent = script[1];
                if (scriptContent == null || scriptContent.isEmpty()) {
                    continue;
                }

                // Each valid helper script is written locally and recorded for upload. Invalid
                // entries are skipped, and a failed write throws.
                File scriptFile = new File(directory, scriptName);
                boolean scriptStatus = writeFile(scriptFile, scriptContent);
                if (!scriptStatus) {
                    throw new SSHRuntimeException("Cannot create the file: " + scriptFile.getPath());
                }

                if (this.scriptFiles == null) {
                    this.scriptFiles = new ArrayList<File>();
                }
                this.scriptFiles.add(scriptFile);
            }
        }

        // Two GPU configuration files are added only for queues that use a GPU, and only when
        // devices are configured.
        if (sshData.isUsingGPU(this.queueName)) {
            String nnpGpuConf = this.getGpuConf(sshData, false);
            if (nnpGpuConf != null && !nnpGpuConf.isEmpty()) {
                this.inpInfoList.add(new String[] { NNPProject.nameOfGpuConfFile(), nnpGpuConf });
            }

            String lmGpuConf = this.getGpuConf(sshData, true);
            if (lmGpuConf != null && !lmGpuConf.isEmpty()) {
                this.inpInfoList.add(new String[] { LMProject.nameOfGpuConfFile(), lmGpuConf });
            }
        }

        return true;
    }

    /**
     * Writes one device number per line, with negative numbers clamped to 0. The LAMMPS variant
     * starts with an extra "mpi2Device" line, so devices {1, -2} give "mpi2Device", "1", "0". The
     * platform line separator is normalised to \n when createSSHJobUnit adds the text.
     */
    private String getGpuConf(SSHData sshData, boolean asLammps) {
        if (sshData == null) {
            return null;
        }

        int[] gpuDevices = sshData.getGpuDevices(this.queueName);
        if (gpuDevices == null || gpuDevices.length < 1) {
            return null;
        }

        String gpuConf = null;
        if (asLammps) {
            gpuConf = "mpi2Device" + System.lineSeparator();
        } else {
            gpuConf = "";
        }

        for (int gpuDevice : gpuDevices) {
            gpuConf += Math.max(gpuDevice, 0);
            gpuConf += System.lineSeparator();
        }

        return gpuConf;
    }

    @Override
    protected void onSSHJobCanceled() {
        // do nothing.
    }

    @Override
    protected void onSSHJobPosting() {
        // Nothing is deleted until prepareAllData has queued names.
        if (this.deletingFileNames == null || this.deletingFileNames.isEmpty()) {
            return;
        }

        File directory = this.project.getDirectory();
        if (directory == null) {
            return;
        }

        // When the project has a remote directory path, the directory is wrapped in a TrackedFile
        // that carries it, and the files below are created under that wrapper.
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

        // Clearing the set ensures each queued name is deleted only once.
        this.deletingFileNames.clear();
    }

    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        // Only a fresh run (restart = 0) clears the local project directory before the runtime is
        // set.
        if (!this.restartMode) {
            HMCRunningNode.clearProjectDirectory(this.project);
        }

        HMCRunningNode.setProjectRuntime(this.project);
    }

    @Override
    protected Transportable[] getAuxiliaryScriptFiles(SSHJobUnit sshJobUnit) {
        // Returns null rather than an empty array when there are no helper scripts.
        if (this.scriptTransies != null && !this.scriptTransies.isEmpty()) {
            return this.scriptTransies.toArray(new Transportable[this.scriptTransies.size()]);
        } else {
            return null;
        }
    }
}
