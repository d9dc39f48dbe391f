package jalvazo.run.lambda;

import jalvazo.com.lambda.Lambda;
import jalvazo.project.SubProject;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// a calculation through Lambda: a subclass writes the inputs and the job script (nanolabo.sh) into the project folder;
// postJob hands the folder to Lambda's post-job command (with the queue and the script), then runs its download command
// (with the queue) in the folder every period, until it ends with 0: the results are back.
public abstract class LambdaRunner<P extends SubProject> {

    public static final String SCRIPT_NAME = "nanolabo.sh";

    private static final long DOWNLOAD_INTERVAL = 3000L;

    private static List<LambdaRunner<?>> runners = new ArrayList<>();

    // the jobs posted and not downloaded yet.
    public static synchronized List<LambdaRunner<?>> getRunners() {
        return new ArrayList<>(runners);
    }

    private static void setRunning(LambdaRunner<?> runner, boolean running) {
        synchronized (LambdaRunner.class) {
            if (running) {
                runners.add(runner);
            } else {
                runners.remove(runner);
            }
        }

        RunningManager.getInstance().fireNodesChanged();
    }

    protected P project;

    protected RunningType runningType;

    protected String queueName;

    private Consumer<Boolean> onJobPosted;

    protected LambdaRunner(P project, RunningType runningType, String queueName) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (runningType == null) {
            throw new IllegalArgumentException("runningType is null.");
        }

        this.project = project;
        this.runningType = runningType;
        this.queueName = queueName;
        this.onJobPosted = null;
    }

    public P getProject() {
        return this.project;
    }

    public RunningType getRunningType() {
        return this.runningType;
    }

    public String getQueueName() {
        return this.queueName;
    }

    // told, in another thread, whether the post-job command succeeded.
    public void setOnJobPosted(Consumer<Boolean> onJobPosted) {
        this.onJobPosted = onJobPosted;
    }

    // writes the inputs and the job script (named SCRIPT_NAME) into the folder; false if it cannot.
    protected abstract boolean prepareJob(File directory);

    // when the results are back in the project folder.
    protected void onJobDone() {
    }

    // the job script: the commands in the project folder, their output into the log and error files.
    protected String getScript(String[] commands, String[] logNames, String[] errNames) {
        StringBuilder script = new StringBuilder("#!/bin/sh\n\n");
        for (int i = 0; i < commands.length; i++) {
            script.append(commands[i]).append(" 1> ").append(logNames[i]).append(" 2> ").append(errNames[i])
                    .append(" || exit 1\n");
        }
        return script.append("\ntouch .normallyDone\n").toString();
    }

    protected boolean writeFile(File file, String content) {
        try {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // prepares the job and posts it in another thread; false if it cannot be prepared.
    public boolean postJob() {
        File directory = this.project.getDirectory();
        if (directory == null || !Lambda.getInstance().isActivated() || !this.prepareJob(directory)) {
            return false;
        }

        Thread thread = new Thread(() -> {
            boolean posted = Lambda.getInstance().execPostJobCommand(directory, this.queueName, SCRIPT_NAME);
            if (this.onJobPosted != null) {
                this.onJobPosted.accept(posted);
            }

            if (posted) {
                this.followJob(directory);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void followJob(File directory) {
        setRunning(this, true);
        try {
            while (!Lambda.getInstance().execDownloadCommand(directory, this.queueName)) {
                Thread.sleep(DOWNLOAD_INTERVAL);
            }
            this.onJobDone();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            setRunning(this, false);
        }
    }

    @Override
    public String toString() {
        return Lambda.HOSTNAME + " [" + this.queueName + "] " + this.project.getDirectoryPath() + " (" + this.runningType + ")";
    }
}
