/*
 * Runs one NNM calculation for a project. run() first checks that every needed object and file
 * name exists. It then writes the input file, deletes old logs and resets the output
 * subdirectories, and starts an external job through a JobDriver while an NNMLogParser follows the
 * log file. setProjectRuntime and setProjectStatus bracket the job: the first saves a runtime
 * snapshot and marks the status as calculating, and the second clears that mark, updates the
 * calculation count and saves the status. Any failed check returns quietly before the input file
 * is written.
 */
package jalvazo.run.nnm;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.path.NMDPath;
import jalvazo.input.nnm.NNMInput;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.nnm.NNMProjectProperty;
import jalvazo.project.property.nnm.NNMProjectRuntime;
import jalvazo.project.property.nnm.NNMProjectStatus;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.nnp.NNPRunningCommand;
import jalvazo.run.nnp.NNPRunningCommandType;
import jalvazo.run.parser.nnm.NNMLogParser;

import java.io.File;

public final class NNMRunningNode extends RunningSubNode<NNMProject> {

    public NNMRunningNode(NNMProject project) {
        super(project);
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        // Liveness is checked here, again before writing files and again just before the job
        // starts, so a node stopped during preparation never launches the job.
        if (!this.isAlive()) {
            return;
        }

        NNMProject project = this.getProject();
        if (project == null) {
            return;
        }

        File directory = this.getDirectory(project);
        if (directory == null) {
            return;
        }

        // Counts below one are raised to one, so 0 or -3 becomes 1.
        int processes = numProcesses;
        if (processes < 1) {
            processes = 1;
        }

        int threads = numThreads;
        if (threads < 1) {
            threads = 1;
        }

        NNMInput input = (new NNMFXInputFactory()).getInput(project);
        if (input == null) {
            return;
        }

        // Each file name is trimmed and resolved inside the project directory; a null or blank
        // name ends the run before anything is written.
        String inpName = project.getRealInpFileName();
        inpName = inpName == null ? null : inpName.trim();
        File inpFile = inpName == null || inpName.isEmpty() ? null : new File(directory, inpName);
        if (inpFile == null) {
            return;
        }

        String logName = project.getLogFileName();
        logName = logName == null ? null : logName.trim();
        File logFile = logName == null || logName.isEmpty() ? null : new File(directory, logName);
        if (logFile == null) {
            return;
        }

        String errName = project.getErrFileName();
        errName = errName == null ? null : errName.trim();
        File errFile = errName == null || errName.isEmpty() ? null : new File(directory, errName);
        if (errFile == null) {
            return;
        }

        // The command is always built for the NNP type with no queue flag and a fixed option for
        // any $OPT placeholder; the process count decides in NNPRunningCommand whether the MPIRUN
        // prefix is added.
        NNPRunningCommand objCommand = new NNPRunningCommand(NNPRunningCommandType.NNP);
        objCommand.setQueue(false);
        objCommand.setOption("--metro");
        objCommand.setProcess(processes);
        String[] command = objCommand.getCommand();
        if (command == null || command.length < 1) {
            return;
        }

        NNMProjectProperty property = project.getProperty();
        if (property == null) {
            return;
        }

        NNMLogParser parser = new NNMLogParser(property);

        if (!this.isAlive()) {
            return;
        }

        // The input file is written before any cleanup, so a failed write leaves old logs and
        // output directories untouched.
        boolean inpStatus = this.writeObject(input, inpFile);
        if (!inpStatus) {
            return;
        }

        // Old logs are removed before the parser is started on logFile, so it does not pick up
        // leftover text from an earlier run.
        this.deleteLogFiles(logFile, errFile);
        clearProjectDirectory(project);

        JobDriver jobDriver = JobDriver.getInstance(command);
        jobDriver.setDirectory(directory);
        jobDriver.setLogFile(logFile);
        jobDriver.setErrFile(errFile);
        this.setEnvsToJobDriver(jobDriver, threads, NMDPath.getInstance());

        // The calculating mark is saved before parsing and the job begin, and setProjectStatus
        // clears it afterwards whatever the job result.
        setProjectRuntime(project);
        parser.startParsing(FiloideFactory.getInstance().getFiloide(logFile));

        // The driver is registered only while the job runs and is cleared again before parsing
        // ends.
        this.setJobDriver(jobDriver);

        boolean jobStatus = false;
        if (this.isAlive()) {
            jobStatus = jobDriver.run();
        }

        this.setJobDriver(null);

        parser.endParsing();

        setProjectStatus(project);

        if (!jobStatus) {
            this.showErrorDialog(jobDriver);
        }
    }

    /**
     * Clears the calculating mark, updates the calculation count and saves the status; a missing
     * project, property or status returns without saving.
     */
    public static void setProjectStatus(NNMProject project) {
        if (project == null) {
            return;
        }

        NNMProjectProperty projectProperty = project.getProperty();
        if (projectProperty == null) {
            return;
        }

        NNMProjectStatus projectStatus = projectProperty.getStatus();
        if (projectStatus == null) {
            return;
        }

        projectStatus.setCalculating(false);
        projectStatus.updateCalculationCount();
        projectProperty.saveStatus();
    }

    /**
     * Copies runtime values from the project and sets the calculating mark, each only if present,
     * then saves runtime and status whenever the property exists.
     */
    public static void setProjectRuntime(NNMProject project) {
        if (project == null) {
            return;
        }

        NNMProjectProperty projectProperty = project.getProperty();
        if (projectProperty == null) {
            return;
        }

        NNMProjectRuntime projectRuntime = projectProperty.getRuntime();
        if (projectRuntime != null) {
            projectRuntime.fromProject(project);
        }

        NNMProjectStatus projectStatus = projectProperty.getStatus();
        if (projectStatus != null) {
            projectStatus.setCalculating(true);
        }

        projectProperty.saveRuntime();
        projectProperty.saveStatus();
    }

    /**
     * Replaces the project's dft and movie subdirectories with empty ones. Each old directory is
     * renamed to a temporary name starting with a dot inside the project directory and deleted on
     * its own thread, so the caller does not wait for the deletion. If the rename fails, the old
     * directory stays and mkdir leaves an existing directory as it is, so its contents are kept.
     */
    public static void clearProjectDirectory(NNMProject project) {
        if (project == null) {
            return;
        }

        File directory = project.getDirectory();
        try {
            // A missing or non-directory path, or an exception while checking it, ends the method
            // with nothing changed.
            if ((directory == null) || !directory.isDirectory()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        File dftDir = null;
        String dftName = project.getDftDirectoryName();
        dftName = dftName == null ? null : dftName.trim();
        if (dftName != null && !dftName.isEmpty()) {
            dftDir = new File(directory, dftName);
        }

        if (dftDir != null) {
            try {
                File tempDftDir = Environments.getTempFiles().getTemporaryFile(directory, "." + dftName);
                if (tempDftDir != null && dftDir.renameTo(tempDftDir)) {
                    Thread thread = new Thread(() -> {
                        FileTools.deleteAllFiles(tempDftDir, false);
                    });
                    thread.start();
                }
                dftDir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File movieDir = null;
        String movieName = project.getMovieDirectoryName();
        movieName = movieName == null ? null : movieName.trim();
        if (movieName != null && !movieName.isEmpty()) {
            movieDir = new File(directory, movieName);
        }

        if (movieDir != null) {
            try {
                File tempMovieDir = Environments.getTempFiles().getTemporaryFile(directory, "." + movieName);
                if (tempMovieDir != null && movieDir.renameTo(tempMovieDir)) {
                    Thread thread = new Thread(() -> {
                        FileTools.deleteAllFiles(tempMovieDir, false);
                    });
                    thread.start();
                }
                movieDir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
