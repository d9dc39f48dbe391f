/*
 * runs one external program: getInstance keeps a copy of the command, the setters give its folder,
 * standard input, log and error files and extra environment, and run starts it and blocks until it
 * ends. kill is meant for another thread; it shares the killed flag and the process with run under
 * the object's lock, so a kill before the start keeps the program from starting, and a kill during
 * the run ends it with its children and makes run return false.
 */
package jalvazo.run.job;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// a program run as a process in a folder, its output into the log file and its errors into the error file.
public final class JobDriver {

    /**
     * milliseconds that kill waits after a normal destroy before it destroys forcibly.
     */
    private static final long KILL_WAIT = 3000L;

    public static JobDriver getInstance(String... command) {
        return new JobDriver(command);
    }

    private String[] command;

    private File directory;

    private File inputFile;

    private File logFile;

    private File errFile;

    private Map<String, String> environment;

    private Process process;

    private boolean killed;

    private int exitCode;

    private String errorMessage;

    private JobDriver(String[] command) {
        // a null or empty command is refused, so command[0] exists for the ProcessBuilder.
        if (command == null || command.length < 1) {
            throw new IllegalArgumentException("command is empty.");
        }

        this.command = command.clone();
        this.directory = null;
        this.inputFile = null;
        this.logFile = null;
        this.errFile = null;
        this.environment = new LinkedHashMap<>();
        this.process = null;
        this.killed = false;
        // stays -1 until waitFor returns, so a program that never started reports -1.
        this.exitCode = -1;
        this.errorMessage = null;
    }

    public String[] getCommand() {
        return this.command.clone();
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    // the file given to the program as its standard input.
    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    public void setErrFile(File errFile) {
        this.errFile = errFile;
    }

    public File getErrFile() {
        return this.errFile;
    }

    public void addEnvironment(String name, String value) {
        if (name != null && !name.isEmpty() && value != null) {
            this.environment.put(name, value);
        }
    }

    // runs the program and waits for its end: true if it ends with 0.
    public boolean run() {
        ProcessBuilder builder = new ProcessBuilder(this.command);
        if (this.directory != null) {
            builder.directory(this.directory);
        }
        // the variables go over the environment inherited from this process; a name added twice
        // keeps its last value.
        builder.environment().putAll(this.environment);
        if (this.inputFile != null) {
            builder.redirectInput(this.inputFile);
        }
        // without a log or error file that stream is thrown away; Redirect.to replaces the content
        // of an existing file.
        builder.redirectOutput(this.logFile == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(this.logFile));
        builder.redirectError(this.errFile == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(this.errFile));

        try {
            // the killed check and the start share kill's lock, so a kill comes either before the
            // start (nothing runs) or after it (it sees the process).
            synchronized (this) {
                if (this.killed) {
                    return false;
                }
                this.process = builder.start();
            }

            // waited for outside the lock, so kill can take it while the program runs.
            this.exitCode = this.process.waitFor();

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // the reason is kept for getErrorMessage and also written into the error file,
            // replacing what it held.
            this.errorMessage = e.getMessage();
            this.writeError(this.errorMessage);
            return false;
        }

        // a killed program counts as failed even when it exits with 0.
        return this.exitCode == 0 && !this.isKilled();
    }

    private void writeError(String message) {
        if (this.errFile == null || message == null) {
            return;
        }

        try {
            Files.writeString(this.errFile.toPath(), message + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean isKilled() {
        return this.killed;
    }

    public int getExitCode() {
        return this.exitCode;
    }

    // the reason why the program could not start, or null.
    public String getErrorMessage() {
        return this.errorMessage;
    }

    // ends the program and the processes it started (e.g. those of mpirun).
    public void kill() {
        Process process = null;
        synchronized (this) {
            this.killed = true;
            process = this.process;
        }

        if (process == null) {
            return;
        }

        // the descendants are listed while the program still lives; once it ends, its children are
        // no longer found through it.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            // if the program is still alive after KILL_WAIT, the remaining descendants and the
            // program are destroyed forcibly.
            if (!process.waitFor(KILL_WAIT, TimeUnit.MILLISECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
