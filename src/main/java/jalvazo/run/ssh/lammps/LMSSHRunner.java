/*
 * Builds the SSH job unit that runs a LAMMPS project on a remote server. getSSHJobUnit first calls
 * prepareAllData, which resets the file fields and checks the server work directory and the
 * project file names. It then reads pair_style to pick a LAMMPS command variant, writes a submit
 * shell script into the project directory and lists the force-field files. createSSHJobUnit then
 * packs whatever those fields hold into an SSHJobUnit, so the two must run in that order on the
 * same instance. Log and error names collected during preparation are deleted by onSSHJobPosting,
 * and onSSHJobPosted hands the project to LMRunningNode.
 */
package jalvazo.run.ssh.lammps;

import jalvazo.com.env.Environments;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.ssh.DummySSHServer;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.Transportable;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.input.lammps.gnn.CHGNetModelType;
import jalvazo.input.lammps.gnn.M3GNetModelType;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lammps.LMRunningCommand;
import jalvazo.run.lammps.LMRunningCommandType;
import jalvazo.run.lammps.LMRunningNode;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class LMSSHRunner extends SSHRunner<LMProject> {

    /**
     * Generated submit script, nanolabo.sh in the project directory; while it is null,
     * createSSHJobUnit returns null.
     */
    private File submitFile;

    /**
     * Gzipped LAMMPS executable under the server bin directory's "bin" subfolder, set only when
     * preparation runs with binaries requested.
     */
    private File binaryFile;
    /**
     * Driver archives, each set only when the matching pair_style was found and binaries were
     * requested.
     */
    private File oc20driverFile;
    private File m3gnetFile;
    private File chgnetFile;

    /**
     * Model file taken from pair_coeff, plus the remote directory it is uploaded into; the upload
     * happens only when both are set and the name is not blank.
     */
    private File gnnModelFile;
    private String gnnDirName;

    /**
     * The input and data files are only named here from the project's temporary names, so they
     * must already exist on disk for createSSHJobUnit to succeed.
     */
    private File inpFile;
    private File datFile;
    private File[] forceFieldList;

    /**
     * Two-element pair: index 0 is the GPU config file name and index 1 is its content.
     */
    private String[] gpuConf;

    /**
     * Created lazily and not reset by prepareAllData, so names build up across preparations until
     * onSSHJobPosting clears them; being a set, repeated names are stored once.
     */
    private Set<String> deletingFileNames;

    /**
     * Every field starts null; nothing can be packed until getSSHJobUnit has run preparation.
     */
    public LMSSHRunner(LMProject project, RunningType runningType, SSHServer sshServer, String queueName) {
        super(project, runningType, sshServer, queueName);

        this.submitFile = null;

        this.binaryFile = null;
        this.oc20driverFile = null;
        this.m3gnetFile = null;
        this.chgnetFile = null;

        this.gnnModelFile = null;
        this.gnnDirName = null;

        this.inpFile = null;
        this.datFile = null;
        this.forceFieldList = null;

        this.gpuConf = null;

        this.deletingFileNames = null;
    }

    /**
     * additionalPath is passed on as the flag that requests binaries and path setup. Soft failures
     * in preparation give null, while configuration errors propagate as SSHRuntimeException.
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
     * Returns null when there is no submit script, when the input or data file is not a regular
     * file, when the SSH data is missing, or when the work directory is blank. Otherwise it adds
     * the script, the optional binaries, the model file, the input files and the GPU config in
     * that order.
     */
    private SSHJobUnit createSSHJobUnit() {
        if (this.submitFile == null) {
            return null;
        }

        // isFile can throw SecurityException; any exception here is printed and the unit is
        // abandoned.
        try {
            if (this.inpFile == null || !this.inpFile.isFile()) {
                return null;
            }

            if (this.datFile == null || !this.datFile.isFile()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();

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

        // The submit script is addressed by the server-side path of the project's remote
        // directory.
        Transportable submitTrans = new TransportableFile(this.submitFile,
                this.sshServer.getPathOnServer(this.project.getDirectoryPathForRemote()), true);
        SSHJobUnit sshJobUnit = new SSHJobUnit(workDir, this.queueName, submitTrans);

        // Each optional archive has its own try block, so a failure on one is printed and the
        // remaining ones are still added.
        try {
            if (this.binaryFile != null && this.binaryFile.isFile()) {
                sshJobUnit.addBinaryFile(this.binaryFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.oc20driverFile != null && this.oc20driverFile.isFile()) {
                sshJobUnit.addBinaryFile(this.oc20driverFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.m3gnetFile != null && this.m3gnetFile.isFile()) {
                sshJobUnit.addBinaryFile(this.m3gnetFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.chgnetFile != null && this.chgnetFile.isFile()) {
                sshJobUnit.addBinaryFile(this.chgnetFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.gnnModelFile != null && this.gnnDirName != null && !this.gnnDirName.isBlank()) {
            sshJobUnit.addHeavyFile(this.gnnModelFile, this.gnnDirName);
        }

        // Input file first, then data file, then the force fields; null entries in the force-field
        // array are skipped.
        if (this.inpFile != null) {
            sshJobUnit.addInputFile(this.inpFile);
        }

        if (this.datFile != null) {
            sshJobUnit.addInputFile(this.datFile);
        }

        if ((this.forceFieldList != null) && (this.forceFieldList.length > 0)) {
            for (File forceField : this.forceFieldList) {
                if (forceField == null) {
                    continue;
                }

                sshJobUnit.addInputFile(forceField);
            }
        }

        // The pair needs both a non-empty name and non-empty content. getGpuConf joins lines with
        // System.lineSeparator, so "\r\n" is turned into "\n" first, and then any lone "\r" is
        // converted. Example: "mpi2Device\r\n0\r\n" becomes "mpi2Device\n0\n"; doing the steps the
        // other way round would double every line break.
        if (this.gpuConf != null && this.gpuConf.length > 1) {
            String name = this.gpuConf[0];

            if (name != null && !name.isEmpty()) {
                String content = this.gpuConf[1];

                if (content != null && !content.isEmpty()) {
                    content = content.replace("\r\n", "\n");
                    content = content.replace("\r", "\n");
                    sshJobUnit.addInputFile(name, content);
                }
            }
        }

        return sshJobUnit;
    }

    /**
     * Returns false for soft problems (no SSH data, no input, a blank file name) and throws for a
     * blank work directory, a missing project directory, an undefined LAMMPS command, a missing
     * mpirun script or a failed script write. All fields are cleared first so that values from an
     * earlier call cannot leak into this job.
     */
    private boolean prepareAllData(boolean withBinaryFile) throws SSHRuntimeException {
        this.submitFile = null;

        this.binaryFile = null;
        this.oc20driverFile = null;
        this.m3gnetFile = null;
        this.chgnetFile = null;

        this.gnnModelFile = null;
        this.gnnDirName = null;

        this.inpFile = null;
        this.datFile = null;
        this.forceFieldList = null;

        this.gpuConf = null;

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
        // isDirectory may throw SecurityException, which is rethrown as the checked exception.
        try {
            if (directory == null || !directory.isDirectory()) {
                throw new SSHRuntimeException("There is not the project directory.");
            }
        } catch (SecurityException e) {
            throw new SSHRuntimeException("Cannot access to the project directory.");
        }

        LMInput input = this.project.getInput();
        if (input == null) {
            return false;
        }

        // Each name is trimmed and must be non-empty, otherwise preparation stops with false.
        String inpName = this.project.getTemporaryInpFileName();
        inpName = inpName == null ? null : inpName.trim();

        if (inpName == null || inpName.isEmpty()) {
            return false;
        }

        String datName = this.project.getTemporaryDatFileName();
        datName = datName == null ? null : datName.trim();

        if (datName == null || datName.isEmpty()) {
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

        String tempName = this.project.getTemporaryDirectoryName();
        tempName = tempName == null ? null : tempName.trim();

        if (tempName == null || tempName.isEmpty()) {
            return false;
        }

        if (this.deletingFileNames == null) {
            this.deletingFileNames = new HashSet<>();
        }

        // The log and error files are queued for deletion before posting, so output from a
        // previous run does not survive into the new one.
        this.deletingFileNames.add(logName);
        this.deletingFileNames.add(errName);

        int index = -1;

        String reaxCtrName = null;

        boolean usingNNP = false;
        boolean usingOC20 = false;
        boolean usingM3GNet = false;
        boolean usingCHGNet = false;

        // Only the pair_style command located by indexOfCommand is inspected; when there is none,
        // every flag stays false and plain LAMMPS is used.
        index = input.indexOfCommand("pair_style");

        if (index > -1) {
            LMCommand lmCommand = input.getCommand(index);
            String[] lmValues = lmCommand == null ? null : lmCommand.getValues();

            if (lmValues != null && lmValues.length > 1) {
                String lmValue1 = lmValues[0];
                String lmValue2 = lmValues[1];

                // Example: values "reax/c" and "control" give reaxCtrName "control", which the
                // force-field filter below then includes; a second value of "NULL" means no
                // control file.
                if (lmValue1 != null && lmValue2 != null && "reax/c".equals(lmValue1) && !"NULL".equals(lmValue2)) {
                    reaxCtrName = lmValue2 == null ? null : lmValue2.trim();
                }
            }

            if (lmValues != null && lmValues.length > 0) {
                String lmValue = lmValues[0];

                // The NNP check is separate from the chain below and matches "nnp" exactly or any
                // style with the "nnp/" prefix.
                if (lmValue != null && ("nnp".equals(lmValue) || lmValue.startsWith("nnp/"))) {
                    usingNNP = true;
                }
            }

            if (lmValues != null && lmValues.length > 0) {
                String lmValue = lmValues[0];

                // Within this chain at most one of OC20, M3GNet and CHGNet is set, checked in that
                // order.
                if (lmValue != null) {
                    if ("oc20".equals(lmValue) || lmValue.startsWith("oc20/")) {
                        usingOC20 = true;

                    } else if ("m3gnet".equals(lmValue) || lmValue.startsWith("m3gnet/")) {
                        usingM3GNet = true;

                    } else if ("chgnet".equals(lmValue) || lmValue.startsWith("chgnet/")) {
                        usingCHGNet = true;
                    }
                }
            }
        }

        this.inpFile = new File(directory, inpName);
        this.datFile = new File(directory, datName);

        LMRunningCommand lmCommand = null;

        // NNP counts only when the queue uses a GPU; otherwise an "nnp" style falls through to the
        // plain LAMMPS command.
        if (usingNNP && sshData.isUsingGPU(this.queueName)) {
            lmCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_GPU);

            String gpuConf = this.getGpuConf(sshData);

            if (gpuConf != null && !gpuConf.isEmpty()) {
                // The config is attached only when getGpuConf produced non-empty text, under the
                // file name the project supplies.
                this.gpuConf = new String[] { this.project.getGpuConfFileName(), gpuConf };
            }

        } else if (usingOC20) {
            lmCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_OC20);

        } else if (usingM3GNet) {
            lmCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_M3GNET);

        } else if (usingCHGNet) {
            lmCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS_CHGNET);

        } else {
            lmCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS);
        }

        lmCommand.setProcess(1);

        // The command tokens are joined with spaces, and the first token is taken as the
        // executable's name; a non-empty join guarantees that token exists.
        String[] command = lmCommand.getCommand(true);

        String lmpCommand = null;

        if (command != null && command.length > 0) {
            lmpCommand = String.join(" ", command);
        }

        if (lmpCommand == null || lmpCommand.isEmpty()) {
            throw new SSHRuntimeException("The command of LAMMPS is not defined.");
        }

        if (withBinaryFile) {
            String binaryName = command[0];
            binaryName = binaryName == null ? null : binaryName.trim();

            if (binaryName == null || binaryName.isEmpty()) {
                return false;
            }

            // Example: for first token "lmp" the path becomes <server bin>/bin/lmp.gz, while the
            // driver archives sit directly in the server bin directory.
            this.binaryFile = new File(this.getServerBinDirectory(), "bin");
            this.binaryFile = new File(this.binaryFile, binaryName + ".gz");

            if (usingOC20) {
                this.oc20driverFile = new File(this.getServerBinDirectory(), "oc20driver.tgz");
            }

            if (usingM3GNet) {
                this.m3gnetFile = new File(this.getServerBinDirectory(), "m3gnet.tgz");
            }

            if (usingCHGNet) {
                this.chgnetFile = new File(this.getServerBinDirectory(), "chgnet.tgz");
            }
        }

        // A model file is looked up only for M3GNet or CHGNet and only when the server is not a
        // DummySSHServer.
        if ((usingM3GNet || usingCHGNet) && !(this.sshServer instanceof DummySSHServer)) {
            index = input.indexOfCommand("pair_coeff");

            if (index > -1) {
                LMCommand lmCommand2 = input.getCommand(index);
                String[] lmValues2 = lmCommand2 == null ? null : lmCommand2.getValues();

                if (lmValues2 != null && lmValues2.length > 2) {
                    int pathIndex = -1;

                    // For CHGNet the path is the fourth value, and only when the third value is
                    // exactly "path"; for M3GNet the third value is used as the path directly.
                    if (usingCHGNet) {
                        if ("path".equals(lmValues2[2]) && lmValues2.length > 3) {
                            pathIndex = 3;
                        }

                    } else {
                        pathIndex = 2;
                    }

                    String path = pathIndex < 0 ? null : lmValues2[pathIndex];
                    File file = path == null ? null : new File(path);

                    // If an exception occurs after gnnModelFile is set, gnnDirName stays null and
                    // createSSHJobUnit skips the upload.
                    try {
                        if (file != null && file.exists()) {
                            this.gnnModelFile = file;

                            String dirName = null;
                            if (usingM3GNet) {
                                dirName = M3GNetModelType.nameOfAdditionalDirectory();
                            } else if (usingCHGNet) {
                                dirName = CHGNetModelType.nameOfAdditionalDirectory();
                            }

                            if (dirName != null && !dirName.isEmpty()) {
                                // The remote directory is projectsName/systemName/<model dir>,
                                // built from the environment file paths.
                                this.gnnDirName = Environments.getFilePaths().getProjectsName() + "/"
                                        + Environments.getFilePaths().getSystemName() + "/" + dirName;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The script is assembled in this order: head, path setup (only with binaries), Python
        // library paths, temporary directory reset, MPI run, tail and end marker.
        String submitContent = "";

        String scriptHead = sshData.getJobScriptHead(this.queueName);

        if (scriptHead != null) {
            submitContent += scriptHead;
        }

        if (withBinaryFile) {
            String scriptPath = this.getPathSettingScript(scriptHead, workDir);
            if (scriptPath != null && !scriptPath.trim().isEmpty()) {
                submitContent += scriptPath;
            }
        }

        if (usingOC20) {
            // OC20 adds the library path of the envs/ocp-models environment, while M3GNet and
            // CHGNet use the base installation (empty env).
            String scriptPython = this.getPythonSettingScript(scriptHead, "envs/ocp-models");
            if (scriptPython != null && !scriptPython.trim().isEmpty()) {
                submitContent += scriptPython;
            }
        }

        if (usingM3GNet || usingCHGNet) {
            String scriptPython = this.getPythonSettingScript(scriptHead, "");
            if (scriptPython != null && !scriptPython.trim().isEmpty()) {
                submitContent += scriptPython;
            }
        }

        // The temporary directory is deleted and recreated so each run starts with it empty.
        submitContent += "rm -f -r " + tempName + "\n";
        submitContent += "mkdir -p " + tempName + "\n";
        submitContent += "\n";

        // The LAMMPS command reads its input by redirection from the input file name; a null or
        // empty result throws.
        String scriptMpi = sshData.getJobScriptMPI(this.queueName, lmpCommand + " < " + inpName, logName, errName);
        if (scriptMpi == null || scriptMpi.isEmpty()) {
            throw new SSHRuntimeException("The script does not have the command of `mpirun'.");
        }

        submitContent += scriptMpi;

        String scriptTail = sshData.getJobScriptTail(this.queueName);

        if (scriptTail != null) {
            submitContent += scriptTail;
        }

        submitContent += "\n";
        // The marker is written after the MPI run and the tail, so its presence shows the script
        // reached its end.
        submitContent += "touch .normallyDone\n";

        if (submitContent.isEmpty()) {
            return false;
        }

        // Converts CRLF first and then lone CR, giving Unix line endings for the remote shell.
        submitContent = submitContent.replace("\r\n", "\n");
        submitContent = submitContent.replace("\r", "\n");

        // The script is written under a fixed name in the project directory and is overwritten on
        // each preparation; a failed write throws.
        this.submitFile = new File(directory, "nanolabo.sh");
        boolean status = this.writeFile(this.submitFile, submitContent);

        if (!status) {
            throw new SSHRuntimeException("Cannot create the file: " + this.submitFile.getPath());
        }

        // An effectively final copy is needed for use inside the lambda.
        String reaxCtrNameCopy = reaxCtrName;
        // Keeps the reax/c control file and any name that ForceFieldUtil recognizes as a Reax,
        // Tersoff-family, EAM-family or NeuralMD file. listFiles returns null on an I/O error, and
        // createSSHJobUnit tolerates a null array.
        this.forceFieldList = directory.listFiles((dir, name) -> {
            if (name == null || name.isEmpty()) {
                return false;
            }

            if (reaxCtrNameCopy != null && name.equals(reaxCtrNameCopy)) {
                return true;
            }

            if (ForceFieldUtil.isReaxFileName(name)) {
                return true;
            }

            if (ForceFieldUtil.isTersoffFamilyFileName(name)) {
                return true;
            }

            if (ForceFieldUtil.isEAMFamilyFileName(name)) {
                return true;
            }

            if (ForceFieldUtil.isNeuralMDFileName(name)) {
                return true;
            }

            return false;
        });

        return true;
    }

    /**
     * Writes a header line and then one device number per line, with negative numbers clamped to
     * 0. Example: devices [1, -2] give "mpi2Device", "1", "0", each followed by the platform line
     * separator. Returns null when the queue has no devices.
     */
    private String getGpuConf(SSHData sshData) {
        if (sshData == null) {
            return null;
        }

        int[] gpuDevices = sshData.getGpuDevices(this.queueName);
        if (gpuDevices == null || gpuDevices.length < 1) {
            return null;
        }

        String text = "mpi2Device" + System.lineSeparator();
        for (int gpuDevice : gpuDevices) {
            text += Math.max(gpuDevice, 0);
            text += System.lineSeparator();
        }

        return text;
    }

    /**
     * The env value is trimmed, null becomes empty, and a leading slash is added. Example:
     * "envs/ocp-models" gives ${HOME}/anaconda3/envs/ocp-models/lib and then the same path under
     * miniconda3. Both blocks are always emitted, so the second one appends to the value set by
     * the first. Csh syntax is used when isCshScript accepts the head, and sh syntax otherwise.
     */
    private String getPythonSettingScript(String head, String env) {
        String script = "";

        env = env == null ? null : env.trim();
        if (env == null) {
            env = "";
        }

        if (!env.isEmpty() && !env.startsWith("/")) {
            env = "/" + env;
        }

        if (isCshScript(head)) {
            script += "if !($?LD_LIBRARY_PATH) then\n";
            script += "  setenv LD_LIBRARY_PATH \"${HOME}/anaconda3" + env + "/lib\"\n";
            script += "else\n";
            script += "  setenv LD_LIBRARY_PATH \"${LD_LIBRARY_PATH}:${HOME}/anaconda3" + env + "/lib\"\n";
            script += "endif\n";
            script += "\n";

            script += "if !($?LD_LIBRARY_PATH) then\n";
            script += "  setenv LD_LIBRARY_PATH \"${HOME}/miniconda3" + env + "/lib\"\n";
            script += "else\n";
            script += "  setenv LD_LIBRARY_PATH \"${LD_LIBRARY_PATH}:${HOME}/miniconda3" + env + "/lib\"\n";
            script += "endif\n";
            script += "\n";

        } else {
            script += "if [ -z \"${LD_LIBRARY_PATH}\" ]; then\n";
            script += "  export LD_LIBRARY_PATH=\"${HOME}/anaconda3" + env + "/lib\"\n";
            script += "else\n";
            script += "  export LD_LIBRARY_PATH=\"${LD_LIBRARY_PATH}:${HOME}/anaconda3" + env + "/lib" + "\"\n";
            script += "fi\n";
            script += "\n";

            script += "if [ -z \"${LD_LIBRARY_PATH}\" ]; then\n";
            script += "  export LD_LIBRARY_PATH=\"${HOME}/miniconda3" + env + "/lib\"\n";
            script += "else\n";
            script += "  export LD_LIBRARY_PATH=\"${LD_LIBRARY_PATH}:${HOME}/miniconda3" + env + "/lib" + "\"\n";
            script += "fi\n";
            script += "\n";
        }

        return script;
    }

    @Override
    protected void onSSHJobCanceled() {
        // do nothing
    }

    /**
     * Deletes every queued log and error name inside the project directory. When a remote path is
     * set, the directory is wrapped in a TrackedFile that carries it. The set is then cleared, so
     * each name is deleted once per preparation.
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

        // The TrackedFile replaces the plain directory so that every child file created below is
        // built on top of it.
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

    @Override
    protected void onSSHJobPosted(SSHJob<?> job) {
        LMRunningNode.clearProjectDirectory(this.project);
        LMRunningNode.setProjectRuntime(this.project);
    }
}
