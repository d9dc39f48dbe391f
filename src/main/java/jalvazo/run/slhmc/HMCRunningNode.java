/*
 * Runs SLHMC on this machine. run builds the QE input, picks a pseudopotential folder, sets the
 * scripts up for a local run, and deletes the old log and error files. writeInputs then writes the
 * slhmc, QE, sannp and symmetry-function inputs, the inputs of the training steps and the scripts.
 * Next, slhmc --calc runs as one process under a JobDriver while HMCLogParser reads its log.
 * setProjectRuntime marks the project as calculating before the job, and setProjectStatus clears
 * that mark afterwards.
 */
package jalvazo.run.slhmc;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.path.NMDPath;
import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.input.slhmc.HMCInput;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.HMCProjectRuntime;
import jalvazo.project.property.slhmc.HMCProjectStatus;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.nnp.NNPInputBean;
import jalvazo.run.nnp.NNPInputEditor;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.nnp.NNPRunningCondition;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.run.parser.slhmc.HMCLogParser;
import jalvazo.run.ssh.qe.QESSHRunner;
import jalvazo.run.ssh.slhmc.HMCSSHScripts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// SLHMC on this machine: the inputs of slhmc, QE and sannp and the scripts of the DFT and training steps in the
// project folder, then `slhmc --calc` there, its log read while it runs
public final class HMCRunningNode extends RunningSubNode<HMCProject> {

    public HMCRunningNode(HMCProject project) {
        super(project);
    }

    /**
     * Writes the content as UTF-8, replacing the file. Any exception is printed and gives false.
     */
    private static boolean writeFile(File file, String content) {
        try {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // writes the inputs into the folder, pw.x reading its pseudopotentials from pseudoDir; the scripts are given the
    // inputs of the steps of training; false if it cannot
    public static boolean writeInputs(HMCProject project, File directory, QEInput qeInput, String pseudoDir,
            HMCSSHScripts scripts) {
        // Each input comes from the factories. If any of them, or the symmetry functions, is
        // missing, nothing at all is written.
        HMCInput input = new HMCFXInputFactory().getInput(project);
        NNPInputBean nnpInputBean = new HMCFXInputModulatorNNP(project).getNNPInputBean();
        NNPInput nnpInput = nnpInputBean == null ? null : nnpInputBean.getInput();
        NNPProject nnpProject = project.getParent().getNNPProject();
        if (input == null || qeInput == null || nnpInput == null || nnpInputBean.getBehler() == null) {
            return false;
        }

        // Sets pseudo_dir on the caller's qeInput object itself, not on a copy.
        if (pseudoDir != null) {
            qeInput.getNamelist("CONTROL").setValue(QEValueBase.getInstance("pseudo_dir", "'" + pseudoDir + "'"));
        }

        // The files are written in this order and the first failure stops the rest; files already
        // written stay in the folder.
        if (!writeFile(new File(directory, project.getRealInpFileName()), input.toString())
                || !writeFile(new File(directory, project.getQEInpFileName()), qeInput.toString())
                || !writeFile(new File(directory, project.getNNPInpFileName()), nnpInput.toString())
                || !writeFile(new File(directory, project.getNNPBehlerFileName()), nnpInputBean.getBehler().toString())) {
            return false;
        }

        // The three training lists are read by the same index. For each index, the condition
        // decides from nnpInput whether that step runs, and the editor builds its input. A step
        // that does not run writes no file and keeps a null name.
        List<NNPRunningCondition> conditions = NNPRunningType.Training.getConditionList();
        List<NNPInputEditor> editors = NNPRunningType.Training.getInputEditorList(nnpProject, false);
        List<String> names = NNPRunningType.Training.getInpNameList(nnpProject);
        String[] inpNames = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            NNPInput stepInput = conditions.get(i).toRun(nnpInput) ? editors.get(i).editInput(nnpInput) : null;
            if (stepInput != null) {
                inpNames[i] = names.get(i);
                if (!writeFile(new File(directory, inpNames[i]), stepInput.toString())) {
                    return false;
                }
            }
        }
        // Indexes 0, 1 and 2 go to the classical, energy and charge scripts, so a skipped step
        // hands its script a null name.
        scripts.setNNPInpNameClassical(inpNames[0]);
        scripts.setNNPInpNameTrainEnergy(inpNames[1]);
        scripts.setNNPInpNameTrainCharge(inpNames[2]);
        // If the scripts cannot be generated, no script file is written.
        if (!scripts.generateScripts(null)) {
            return false;
        }
        // Each script is a pair of {file name, content}.
        for (String[] script : scripts.getScriptList()) {
            if (!writeFile(new File(directory, script[0]), script[1])) {
                return false;
            }
        }

        // A missing restart, or restart = 0, means a new run and the last results are cleared. Any
        // other value keeps them. Clearing comes after the inputs are written and removes only
        // result files and the data folder.
        QEValue restart = input.getNamelist().getValue("restart");
        if (restart == null || restart.getIntegerValue() == 0) {
            clearProjectDirectory(project);
        }
        return true;
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        HMCProject project = this.getProject();
        File directory = this.getDirectory(project);
        if (directory == null || !this.isAlive()) {
            return;
        }

        QEInput qeInput = new HMCFXInputModulatorQE(project).getQEInput();
        List<File> pseudoFiles = QESSHRunner.extractPseudoFiles(qeInput);
        // The folder of the first pseudopotential file found in the QE input is used. For example,
        // files in pseudo/Si.UPF and pseudo/O.UPF give pseudo. With no files, the environment's
        // pseudos path is used.
        String pseudoDir = pseudoFiles.isEmpty() ? Environments.getFilePaths().getPseudosPath() : pseudoFiles.get(0).getParent();
        HMCSSHScripts scripts = new HMCSSHScripts(project, null, null);
        // The processes go to the scripts, not to the slhmc command, which runs as a single
        // process.
        scripts.setLocal(numProcesses);
        File logFile = new File(directory, project.getLogFileName());
        File errFile = new File(directory, project.getErrFileName());
        // The old log and error files are deleted before the inputs are written, so a failed write
        // leaves no stale log behind.
        this.deleteLogFiles(logFile, errFile);
        if (!writeInputs(project, directory, qeInput, pseudoDir, scripts)) {
            return;
        }

        NNPRunningCommand objCommand = new NNPRunningCommand(NNPRunningCommandType.SLHMC);
        objCommand.setQueue(false);
        objCommand.setOption("--calc");
        objCommand.setProcess(1);
        String[] command = objCommand.getCommand();
        // With no command nothing runs, though the inputs have already been written.
        if (command == null || command.length < 1) {
            return;
        }

        JobDriver jobDriver = JobDriver.getInstance(command);
        jobDriver.setDirectory(directory);
        jobDriver.setLogFile(logFile);
        jobDriver.setErrFile(errFile);
        this.setEnvsToJobDriver(jobDriver, numThreads, NMDPath.getInstance());

        HMCLogParser parser = new HMCLogParser(project.getProperty());
        // The runtime and the calculating flag are saved before parsing starts and before the job
        // runs.
        setProjectRuntime(project);
        parser.startParsing(FiloideFactory.getInstance().getFiloide(logFile));

        this.setJobDriver(jobDriver);
        // If the node was stopped during the setup, the job is not run and jobStatus is false.
        boolean jobStatus = this.isAlive() && jobDriver.run();
        this.setJobDriver(null);

        parser.endParsing();
        // The calculating flag is cleared and the count updated whether the job succeeded or not.
        setProjectStatus(project);

        if (!jobStatus) {
            this.showErrorDialog(jobDriver);
        }
    }

    /**
     * A null project, property or status changes nothing. Otherwise calculating is set false, the
     * calculation count is updated, and the status is saved.
     */
    public static void setProjectStatus(HMCProject project) {
        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        HMCProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();
        if (projectStatus == null) {
            return;
        }

        projectStatus.setCalculating(false);
        projectStatus.updateCalculationCount();
        projectProperty.saveStatus();
    }

    /**
     * The runtime is filled from the project and calculating is set true. Both runtime and status
     * are saved even if either of them is missing.
     */
    public static void setProjectRuntime(HMCProject project) {
        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return;
        }

        HMCProjectRuntime projectRuntime = projectProperty.getRuntime();
        if (projectRuntime != null) {
            projectRuntime.fromProject(project);
        }

        HMCProjectStatus projectStatus = projectProperty.getStatus();
        if (projectStatus != null) {
            projectStatus.setCalculating(true);
        }

        projectProperty.saveRuntime();
        projectProperty.saveStatus();
    }

    // a new run: the working folder emptied, the results of the last run removed
    public static void clearProjectDirectory(HMCProject project) {
        File directory = project == null ? null : project.getDirectory();
        if (directory == null || !directory.isDirectory()) {
            return;
        }

        // Each of the six result files is deleted if it is present; a failed delete is only
        // reported.
        for (String name : new String[] { project.getFpmdFileName(), project.getPerDftFileName(), project.getPerTrainFileName(),
                project.getMovieFileName(), project.getTrainFileName(), project.getCrashFileName() }) {
            File file = new File(directory, name);
            if (file.isFile() && !file.delete()) {
                System.err.println("[HMCRunningNode] cannot delete " + file.getPath());
            }
        }

        // The data folder is renamed to a temporary name starting with a dot and deleted on its
        // own thread, so the caller does not wait for the deletion. mkdir then makes an empty data
        // folder. If the rename fails, the old folder stays and mkdir leaves it as it is.
        File datDir = new File(directory, project.getDatDirectoryName());
        try {
            File tempDir = Environments.getTempFiles().getTemporaryFile(directory, "." + project.getDatDirectoryName());
            if (datDir.isDirectory() && tempDir != null && datDir.renameTo(tempDir)) {
                Thread thread = new Thread(() -> FileTools.deleteAllFiles(tempDir, false));
                thread.start();
            }
            datDir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
