/*
 * Runs an NNP project as a series of steps chosen by an NNPRunningType, Training when none is set.
 * The type supplies parallel lists indexed by step: commands, run conditions, input editors, log
 * and error names, log parsers and pre-operations. run() writes the NNPBehler file once, removes
 * the exit file and writes the GPU configuration when GPUs exist. It then walks the steps: it
 * records each step's condition in the project status, rewrites the input file, and starts the job
 * with a parser on its log. It stops at the first failed job.
 */
package jalvazo.run.nnp;

import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.license.LicenseFile;
import jalvazo.com.path.NMDPath;
import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.run.parser.nnp.NNPLogParser;

import java.io.File;
import java.util.List;

public final class NNPRunningNode extends RunningSubNode<NNPProject> {

    private static final NNPRunningType DEFAULT_TYPE = NNPRunningType.Training;

    /**
     * Null means DEFAULT_TYPE; reads and writes go through this object's lock.
     */
    private NNPRunningType type;

    public NNPRunningNode(NNPProject project) {
        super(project);

        this.type = null;
    }

    public synchronized NNPRunningType getType() {
        return this.type;
    }

    public synchronized void setType(NNPRunningType type) {
        this.type = type;
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        if (!this.isAlive()) {
            return;
        }

        NNPProject project = this.getProject();
        if (project == null) {
            return;
        }

        File directory = this.getDirectory(project);
        if (directory == null) {
            return;
        }

        NNPRunningType type = null;
        // The type is copied once under the lock, so a setType call during the run does not change
        // the steps of this run.
        synchronized (this) {
            type = this.type;
        }
        if (type == null) {
            type = DEFAULT_TYPE;
        }

        int processes = numProcesses;
        if (processes < 1) {
            processes = 1;
        }

        int threads = numThreads;
        if (threads < 1) {
            threads = 1;
        }

        NNPInputBean inputBean = (new NNPFXInputFactory(type)).getInput(project);
        if (inputBean == null) {
            return;
        }

        NNPInput input = inputBean.getInput();
        NNPBehler behler = inputBean.getBehler();

        // An input file is required only when the type produced an input; a blank name then ends
        // the run.
        File inpFile = null;
        if (input != null) {
            String inpName = project.getRealInpFileName();
            inpName = inpName == null ? null : inpName.trim();
            inpFile = inpName == null || inpName.isEmpty() ? null : new File(directory, inpName);
            if (inpFile == null) {
                return;
            }
        }

        File behlerFile = null;
        if (behler != null) {
            String behlerName = project.getRealBehlerFileName();
            behlerName = behlerName == null ? null : behlerName.trim();
            behlerFile = behlerName == null || behlerName.isEmpty() ? null : new File(directory, behlerName);
            if (behlerFile == null) {
                return;
            }
        }

        int numGPUs = NMDPath.getInstance().getNumGPUs();

        // The GPU count decides only whether getCommandList is asked for GPU commands; the count
        // itself is used for the configuration file.
        List<String[]> commandList = type.getCommandList(processes, numGPUs > 0);
        if (commandList == null || commandList.isEmpty()) {
            return;
        }

        List<NNPRunningCondition> conditionList = type.getConditionList();
        // Every list must hold at least one entry per command; longer lists are allowed and their
        // extra entries are never read, while a shorter one ends the run before any file is
        // written.
        if (conditionList == null || conditionList.size() < commandList.size()) {
            return;
        }

        List<NNPInputEditor> inputEditorList = type.getInputEditorList(project);
        if (inputEditorList == null || inputEditorList.size() < commandList.size()) {
            return;
        }

        List<String> logNameList = type.getLogNameList(project);
        if (logNameList == null || logNameList.size() < commandList.size()) {
            return;
        }

        List<String> errNameList = type.getErrNameList(project);
        if (errNameList == null || errNameList.size() < commandList.size()) {
            return;
        }

        List<NNPLogParser> parserList = type.getParserList(project);
        if (parserList == null || parserList.size() < commandList.size()) {
            return;
        }

        List<NNPPreOperation> preList = type.getPreList();
        if (preList == null || preList.size() < commandList.size()) {
            return;
        }

        // The NNPBehler file is written once for all steps, while the input file is rewritten per
        // step below.
        if (behler != null && behlerFile != null) {
            boolean behlerStatus = this.writeObject(behler, behlerFile);
            if (!behlerStatus) {
                return;
            }
        }

        this.deleteExitFile(project, directory);

        if (numGPUs > 0) {
            boolean gpuConfStatus = this.createGpuConfFile(project, directory, processes, numGPUs);
            if (!gpuConfStatus) {
                return;
            }
        }

        boolean jobStatus = true;
        JobDriver jobDriver = null;

        NNPProjectProperty projectProperty = project.getProperty();
        NNPProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();

        if (projectStatus != null) {
            // Conditions are cleared, then one is appended for each step that passes the null
            // checks, so a skipped step adds no entry and entry positions can differ from step
            // indexes.
            projectStatus.clearRunningConditions();
        }

        for (int i = 0; i < commandList.size(); i++) {
            if (!this.isAlive()) {
                return;
            }

            String[] command = commandList.get(i);
            if (command == null || command.length < 1) {
                continue;
            }

            NNPRunningCondition condition = conditionList.get(i);
            if (condition == null) {
                continue;
            }

            NNPInputEditor inputEditor = inputEditorList.get(i);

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

            NNPLogParser parser = parserList.get(i);
            if (parser == null) {
                continue;
            }

            NNPPreOperation preOpe = preList.get(i);
            if (preOpe == null) {
                continue;
            }

            // The condition sees the unedited input, which may be null.
            boolean runningCond = condition.toRun(input);

            if (projectStatus != null) {
                projectStatus.addRunningCondition(runningCond);
                projectProperty.saveStatus();
            }

            if (runningCond) {
                NNPInput editedInput = null;
                if (input != null && inputEditor != null) {
                    // Every editor gets the original input, not the previous step's edit; when no
                    // edited input results, the input file is left as it was.
                    editedInput = inputEditor.editInput(input);
                }

                if (editedInput != null && inpFile != null) {
                    boolean inpStatus = this.writeObject(editedInput, inpFile);
                    if (!inpStatus) {
                        // A failed write skips only this step and keeps jobStatus unchanged.
                        continue;
                    }
                }

                File logFile = new File(directory, logName);
                File errFile = new File(directory, errName);

                // Each step clears its own log and error files just before its job.
                this.deleteLogFiles(logFile, errFile);

                jobDriver = JobDriver.getInstance(command);
                jobDriver.setDirectory(directory);
                jobDriver.setLogFile(logFile);
                jobDriver.setErrFile(errFile);
                this.setEnvsToJobDriver(jobDriver, threads, NMDPath.getInstance());
                setLicenseEnvironment(jobDriver);

                parser.startParsing(FiloideFactory.getInstance().getFiloide(logFile));

                // The pre-operation runs after the parser has started on the log and before the
                // job starts.
                preOpe.operate(project, input);

                this.setJobDriver(jobDriver);

                if (this.isAlive()) {
                    jobStatus = jobDriver.run();
                }

                this.setJobDriver(null);

                parser.endParsing();

                // A failed job stops the loop, so later steps do not run.
                if (!jobStatus) {
                    break;
                }
            }
        }

        type.setProjectStatus(project);

        if (!jobStatus) {
            // jobStatus only turns false through jobDriver.run(), so the driver passed here is the
            // one that failed.
            this.showErrorDialog(jobDriver);
        }
    }

    /**
     * Deletes the project's exit file from the directory if it exists; a blank name does nothing,
     * and exceptions are printed and ignored.
     */
    private void deleteExitFile(NNPProject project, File directory) {
        if (project == null) {
            return;
        }

        if (directory == null) {
            return;
        }

        String exitName = project.getExitFileName();
        exitName = exitName == null ? null : exitName.trim();
        if (exitName == null || exitName.isEmpty()) {
            return;
        }

        try {
            File exitFile = new File(directory, exitName);
            if (exitFile.exists()) {
                FileTools.deleteAllFiles(exitFile, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line per process holding its GPU index, assigned round robin: 5 processes on 2
     * GPUs give 0, 1, 0, 1, 0. Returns false for a missing project or directory, a count below one
     * or a blank file name, which makes run() stop.
     */
    private boolean createGpuConfFile(NNPProject project, File directory, int numProcesses, int numGPUs) {
        if (project == null) {
            return false;
        }

        if (directory == null) {
            return false;
        }

        if (numProcesses < 1) {
            return false;
        }

        if (numGPUs < 1) {
            return false;
        }

        String gpuName = project.getGpuConfFileName();
        gpuName = gpuName == null ? null : gpuName.trim();
        if (gpuName == null || gpuName.isEmpty()) {
            return false;
        }

        String confText = "";
        for (int i = 0; i < numProcesses; i++) {
            confText += i % numGPUs;
            confText += System.lineSeparator();
        }

        File gpuFile = new File(directory, gpuName);

        return this.writeObject(confText, gpuFile);
    }

    /**
     * Sets ADVANCED_LICENSE_FILE for the job: the configured license path when it names an
     * existing file, otherwise the path of LicenseFile's file; when neither gives a path the
     * variable is not set.
     */
    private void setLicenseEnvironment(JobDriver jobDriver) {
        if (jobDriver == null) {
            return;
        }

        String licPath = NMDPath.getInstance().getLicensePath();
        licPath = licPath == null ? null : licPath.trim();

        File licFile = null;
        if (licPath != null && !licPath.isEmpty()) {
            licFile = new File(licPath);
        }

        try {
            if (licFile == null || !licFile.isFile()) {
                licFile = LicenseFile.getInstance().getFile();
                licPath = licFile == null ? null : licFile.getAbsolutePath();
                licPath = licPath == null ? null : licPath.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (licPath != null && !licPath.isEmpty()) {
            jobDriver.addEnvironment("ADVANCED_LICENSE_FILE", licPath);
        }
    }
}
