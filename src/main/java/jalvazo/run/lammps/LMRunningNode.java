/*
 * Runs LAMMPS on this machine for a project. run makes sure the input and data files exist, adds
 * "-in" with the input's name to the command, and deletes the old log, error and dump files. It
 * also empties the temporary folder, marks the project as running, and runs the job while a log
 * parser reads thermo data from the log. After the job, parsing ends with a final read, the
 * calculating flag is cleared, and a failed job shows an error dialog. The static helpers set and
 * clear that flag and empty the temporary folder.
 */
package jalvazo.run.lammps;

import jalvazo.app.project.viewer.result.lammps.movie.LMFXMovieButton;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.path.LMPath;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.property.lammps.LMProjectProperty;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.parser.lammps.LMLogParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// a LAMMPS run on this machine: lmp (behind mpirun for more processes) reads the input written before the run
public final class LMRunningNode extends RunningSubNode<LMProject> {

    public LMRunningNode(LMProject project) {
        super(project);
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        LMProject project = this.getProject();
        File directory = this.getDirectory(project);
        if (!this.isAlive() || directory == null) {
            return;
        }

        File inpFile = new File(directory, project.getTemporaryInpFileName());
        File datFile = new File(directory, project.getTemporaryDatFileName());
        // Existing files are reused as they are; only when either file is missing does the factory
        // write both, and a null result aborts the run.
        if (!(inpFile.isFile() && datFile.isFile()) && new LMFXInputFactory().getInput(project) == null) {
            return;
        }

        File logFile = new File(directory, project.getLogFileName());
        File errFile = new File(directory, project.getErrFileName());

        LMRunningCommand lmCommand = new LMRunningCommand(LMRunningCommandType.LAMMPS);
        // At least one process is used, and exactly one means no mpirun.
        lmCommand.setProcess(Math.max(1, numProcesses));
        String[] command = lmCommand.getCommand();
        if (command == null || command.length < 1) {
            return;
        }

        List<String> commandList = new ArrayList<>(Arrays.asList(command));
        commandList.add("-in");
        // Only the file name is given, because the job runs in the project folder set below.
        commandList.add(inpFile.getName());

        this.deleteLogFiles(logFile, errFile);
        String dumpName = LMFXMovieButton.getDumpName(project);
        this.deleteLogFiles(dumpName == null ? null : new File(directory, dumpName), null); // the last run's trajectory
        // Run after the log files are deleted and before the job starts, so the new run begins
        // with an empty temporary folder.
        clearProjectDirectory(project);

        JobDriver jobDriver = JobDriver.getInstance(commandList.toArray(new String[0]));
        jobDriver.setDirectory(directory);
        jobDriver.setLogFile(logFile);
        jobDriver.setErrFile(errFile);
        this.setEnvsToJobDriver(jobDriver, numThreads, LMPath.getInstance());

        // Clears the thermo list before the parser starts, so the first read fills an empty list.
        setProjectRuntime(project);
        LMLogParser parser = new LMLogParser(project.getProperty());
        // The parser reads the log every 2 s on a daemon thread until endParsing.
        parser.startParsing(FiloideFactory.getInstance().getFiloide(logFile, null));

        this.setJobDriver(jobDriver);
        // The alive check is repeated after setup, so a stop that came in the meantime skips the
        // job.
        boolean jobStatus = this.isAlive() && jobDriver.run();
        this.setJobDriver(null);

        // Stops the polling and reads the log once more, so lines written after the last poll are
        // also taken in.
        parser.endParsing();
        setProjectStatus(project);

        if (!jobStatus) {
            this.showErrorDialog(jobDriver);
        }
    }

    // the calculation has ended
    public static void setProjectStatus(LMProject project) {
        LMProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty != null) {
            projectProperty.setCalculating(false);
        }
    }

    // a calculation starts: the thermo data of the last one are forgotten
    public static void setProjectRuntime(LMProject project) {
        LMProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty != null) {
            projectProperty.getThermoList().clear();
            projectProperty.setCalculating(true);
        }
    }

    // the working folder of the last calculation is made empty
    public static void clearProjectDirectory(LMProject project) {
        File directory = project == null ? null : project.getDirectory();
        String tempName = project == null ? null : project.getTemporaryDirectoryName();
        // An empty name would make the target the project folder itself, so nothing is done then.
        if (directory == null || tempName == null || tempName.isEmpty()) {
            return;
        }

        File tempDir = new File(directory, tempName);
        if (tempDir.exists()) {
            FileTools.deleteAllFiles(tempDir, false);
        }
        // The folder is created again, so it exists when the run starts.
        tempDir.mkdirs();
    }
}
