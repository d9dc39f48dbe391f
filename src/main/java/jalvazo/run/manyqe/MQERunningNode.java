/*
 * Runs pw.x on this machine for each QE input of a ManyQE project, one after another. The inputs
 * come from the project with the local pseudopotential path, and the work and result folders are
 * created first. Then each input is written to its own path, its old log and error files are
 * deleted, and pw.x runs in the project folder. The loop stops at the first write failure, at a
 * failed job (after an error dialog), or once the node is no longer alive.
 */
package jalvazo.run.manyqe;

import jalvazo.com.env.Environments;
import jalvazo.com.path.QEPath;
import jalvazo.input.qe.QEInput;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.RunningSubNode;
import jalvazo.run.job.JobDriver;
import jalvazo.run.qe.QERunningNode;
import jalvazo.run.qe.type.QERunningType;

import java.io.File;
import java.util.List;

// the SCF of each geometry of a ManyQE project on this machine, one after another (pw.x in the project folder).
public final class MQERunningNode extends RunningSubNode<MQEProject> {

    public MQERunningNode(MQEProject project) {
        super(project);
    }

    @Override
    public void run(int numProcesses, int numThreads) {
        MQEProject project = this.getProject();
        File directory = this.getDirectory(project);
        if (directory == null || !this.isAlive()) {
            return;
        }

        // The anonymous factory only supplies createInput, which asks the project for its inputs
        // with the local pseudopotential folder.
        List<QEInput> inputs = new FXInputFactory<MQEProject, List<QEInput>>() {
            @Override
            protected List<QEInput> createInput(MQEProject project) {
                return project.getQEInputs(Environments.getFilePaths().getPseudosPath());
            }
        }.getInput(project);

        // Both folders are created up front; mkdirs leaves existing folders untouched.
        new File(directory, project.getWorkDirectoryName()).mkdirs();
        new File(directory, project.getResultDirectoryName()).mkdirs();
        // A null list means the loop never runs, and only the folders are made.
        for (int i = 0; inputs != null && i < inputs.size() && this.isAlive(); i++) {
            File inpFile = new File(directory, project.getInputPath(i));
            File logFile = new File(directory, project.getLogPath(i));
            File errFile = new File(directory, project.getErrPath(i));
            if (!this.writeObject(inputs.get(i), inpFile)) {
                return;
            }
            this.deleteLogFiles(logFile, errFile);

            // The command gets the input path relative to the project folder, because the job runs
            // in that folder.
            JobDriver jobDriver = JobDriver.getInstance(QERunningNode.getCommand(QERunningType.PW, project.getInputPath(i), numProcesses));
            jobDriver.setDirectory(directory);
            jobDriver.setInputFile(inpFile);
            jobDriver.setLogFile(logFile);
            jobDriver.setErrFile(errFile);
            this.setEnvsToJobDriver(jobDriver, numThreads, QEPath.getInstance());

            this.setJobDriver(jobDriver);
            boolean status = this.isAlive() && jobDriver.run();
            this.setJobDriver(null);

            // A failure ends the whole series, so the later geometries are not run.
            if (!status) {
                this.showErrorDialog(jobDriver);
                return;
            }
        }
    }
}
