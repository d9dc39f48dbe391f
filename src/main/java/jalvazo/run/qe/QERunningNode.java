/*
 * Runs a QE job on this machine one step at a time. The running type turns the project into steps
 * of {program, input file name, input text}. For each step the input text is written into the
 * project folder, a JobDriver is built from getCommand and the QE environment, and the job is run.
 * While a pw.x step runs, a LogParser reads its output into the project's property. The loop stops
 * at the first step whose input cannot be written or whose job fails (showing an error dialog), or
 * once the node is no longer alive. The driver is held by the node only while its job runs.
 */
package jalvazo.run.qe;

import jalvazo.com.env.Environments;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.path.QEPath;
import jalvazo.project.qe.QEProject;
import jalvazo.project.property.qe.QEProjectProperty;
import jalvazo.run.FXInputFactory;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.parser.LogParser;
import jalvazo.run.qe.type.QERunningType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a QE job on this machine: the programs of its steps in the project folder (with mpirun when more than one process),
// the pw.x outputs read into the project's results while they run.
public final class QERunningNode extends RunningSubNode<QEProject> {

    /**
     * Given to each pw.x LogParser together with the project's property.
     */
    private static final long SLEEP_TIME = 2000L;

    private QERunningType type;

    public QERunningNode(QEProject project, QERunningType type) {
        super(project);

        // run calls type.getSteps, so a null type is refused here rather than failing later.
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        this.type = type;
    }

    // the command of a program: in the folder of QE (or found through PATH), under mpirun for more than one process
    public static String[] getCommand(String program, String inpName, int numProcesses) {
        QEPath qePath = QEPath.getInstance();
        List<String> command = new ArrayList<>();
        // With 4 processes, a QE folder "qe" and no MPI path, the command is {"mpirun", "-np",
        // "4", "qe/pw.x", "-in", "scf.in"}. With 1 process, 0 processes or fewer, mpirun is left
        // out and the program starts alone.
        if (numProcesses > 1) {
            String mpiPath = qePath.getMPIPath();
            command.add(mpiPath == null ? "mpirun" : new File(mpiPath, "mpirun").getPath());
            command.add("-np");
            command.add(Integer.toString(numProcesses));
        }

        String path = qePath.getPath();
        command.add(path == null ? program : new File(path, program).getPath());
        command.add("-in");
        command.add(inpName);
        return command.toArray(new String[0]);
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        QEProject project = this.getProject();
        File directory = this.getDirectory(project);
        // Without a folder, or once the node is stopped, no step is written or run.
        if (directory == null || !this.isAlive()) {
            return;
        }

        List<String[]> steps = new FXInputFactory<QEProject, List<String[]>>() {
            @Override
            protected List<String[]> createInput(QEProject project) {
                // The pseudopotential folder of the environment goes into each copied input as
                // pseudo_dir, so pw.x reads from there and not from the path saved in the project.
                return type.getSteps(project, Environments.getFilePaths().getPseudosPath());
            }
        }.getInput(project);

        QEProjectProperty property = project.getProperty();
        // A null list of steps runs nothing. isAlive is checked before each step, so a stop
        // between steps keeps the later ones from starting.
        for (int i = 0; steps != null && i < steps.size() && this.isAlive(); i++) {
            String[] step = steps.get(i);
            // step[0] is the program, step[1] is the input file name (the log and err names come
            // from it), and step[2] is the text written into it.
            File inpFile = new File(directory, step[1]);
            File logFile = new File(directory, QERunningType.getLogName(step[1]));
            File errFile = new File(directory, QERunningType.getErrName(step[1]));
            // If the input cannot be written, the job ends here and the later steps are not run.
            if (!this.writeObject(step[2], inpFile)) {
                return;
            }
            this.deleteLogFiles(logFile, errFile);

            JobDriver jobDriver = JobDriver.getInstance(getCommand(step[0], step[1], numProcesses));
            jobDriver.setDirectory(directory);
            jobDriver.setInputFile(inpFile);
            jobDriver.setLogFile(logFile);
            jobDriver.setErrFile(errFile);
            this.setEnvsToJobDriver(jobDriver, numThreads, QEPath.getInstance());

            // Only pw.x steps are parsed, through readPWOutput on the property. For dos.x, ph.x
            // and the other programs the parser is null.
            LogParser<QEProjectProperty> parser = QERunningType.PW.equals(step[0]) ? new LogParser<>(property, SLEEP_TIME) {
                @Override
                public void parse(Filoide filoide) throws IOException {
                    this.property.readPWOutput(filoide.getFile());
                }
            } : null;
            if (parser != null) {
                parser.startParsing(FiloideFactory.getInstance().getFiloide(logFile));
            }

            this.setJobDriver(jobDriver);
            // isAlive is checked once more after the setup. If the node was stopped, run is not
            // called and status is false.
            boolean status = this.isAlive() && jobDriver.run();
            this.setJobDriver(null);

            // Parsing is ended after the job whether it succeeded or not.
            if (parser != null) {
                parser.endParsing();
            }

            // The first failing step ends the whole job, so later steps that depend on its output
            // never start.
            if (!status) {
                this.showErrorDialog(jobDriver);
                return;
            }
        }
    }
}
