package jalvazo.run;

import jalvazo.app.NLFXMain;
import jalvazo.com.path.ProgramPath;
import jalvazo.project.SubProject;
import jalvazo.run.job.JobDriver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

// the work of a calculation on this machine for a sub-project: it writes the inputs and runs the programs (JobDriver).
public abstract class RunningSubNode<P extends SubProject> {

    private static final int MAX_ERROR_LENGTH = 2000;

    private P project;

    private boolean alive;

    private boolean failed;

    private JobDriver jobDriver;

    protected RunningSubNode(P project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.alive = true;
        this.failed = false;
        this.jobDriver = null;
    }

    public P getProject() {
        return this.project;
    }

    // runs the calculation; it returns when the calculation ends.
    public abstract void run(int numProcesses, int numThreads);

    public synchronized boolean isAlive() {
        return this.alive;
    }

    // true if a program of the calculation failed.
    public synchronized boolean isFailed() {
        return this.failed;
    }

    // ends the calculation: the running program is killed and no other starts.
    public void stop() {
        JobDriver jobDriver = null;
        synchronized (this) {
            this.alive = false;
            jobDriver = this.jobDriver;
        }

        if (jobDriver != null) {
            jobDriver.kill();
        }
    }

    protected void setJobDriver(JobDriver jobDriver) {
        synchronized (this) {
            this.jobDriver = jobDriver;
            if (this.alive || jobDriver == null) {
                return;
            }
        }

        jobDriver.kill();
    }

    // the project folder (made if it does not exist yet), or null.
    protected File getDirectory(P project) {
        File directory = project == null ? null : project.getDirectory();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }

        return directory;
    }

    // writes the text of the object (e.g. an input) into the file.
    protected boolean writeObject(Object object, File file) {
        if (object == null || file == null) {
            return false;
        }

        try {
            Files.writeString(file.toPath(), object.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void deleteLogFiles(File logFile, File errFile) {
        for (File file : new File[] { logFile, errFile }) {
            if (file != null && file.isFile() && !file.delete()) {
                System.err.println("[RunningSubNode] cannot delete " + file.getPath());
            }
        }
    }

    // the environment of a program: its threads, the folders of the program and its MPI first in PATH,
    // and Open MPI allowed to run as root.
    protected void setEnvsToJobDriver(JobDriver jobDriver, int numThreads, ProgramPath programPath) {
        if (jobDriver == null) {
            return;
        }

        jobDriver.addEnvironment("OMP_NUM_THREADS", Integer.toString(Math.max(1, numThreads)));
        jobDriver.addEnvironment("OMPI_ALLOW_RUN_AS_ROOT", "1");
        jobDriver.addEnvironment("OMPI_ALLOW_RUN_AS_ROOT_CONFIRM", "1");

        String path = System.getenv("PATH");
        path = path == null ? "" : path;
        String[] dirPaths = programPath == null ? null : new String[] { programPath.getMPIPath(), programPath.getPath() };
        for (int i = 0; dirPaths != null && i < dirPaths.length; i++) {
            if (dirPaths[i] != null && !dirPaths[i].isEmpty()) {
                path = dirPaths[i] + File.pathSeparator + path;
            }
        }
        jobDriver.addEnvironment("PATH", path);
    }

    // tells that the program failed, with its error (unless the calculation was stopped).
    protected void showErrorDialog(JobDriver jobDriver) {
        synchronized (this) {
            this.failed = true;
            if (!this.alive) {
                return;
            }
        }

        String header = "ERROR in the calculation";
        String[] command = jobDriver == null ? null : jobDriver.getCommand();
        if (command != null) {
            header = header + ": " + String.join(" ", command);
        }

        String message = jobDriver == null ? null : jobDriver.getErrorMessage();
        File errFile = jobDriver == null ? null : jobDriver.getErrFile();
        try {
            if (message == null && errFile != null && errFile.isFile()) {
                message = Files.readString(errFile.toPath(), StandardCharsets.UTF_8).trim();
                if (message.length() > MAX_ERROR_LENGTH) {
                    message = "..." + message.substring(message.length() - MAX_ERROR_LENGTH);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (message == null || message.isEmpty()) {
            message = "exit code: " + (jobDriver == null ? "?" : jobDriver.getExitCode());
        }

        String headerText = header;
        String contentText = message;
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(headerText);
            alert.setContentText(contentText);
            alert.show();
        });
    }
}
