package jalvazo.com.lambda;

import jalvazo.com.env.Environments;
import jalvazo.com.str.SmartSplitter;

import java.io.File;

public final class Lambda {

    public static final String HOSTNAME = "Lambda";

    private static final String PROP_QUEUES = "lambda_queues";

    private static final String PROP_POST_JOB = "lambda_post_job";

    private static final String PROP_DOWNLOAD = "lambda_download";

    private static Lambda instance = null;

    public static Lambda getInstance() {
        if (instance == null) {
            instance = new Lambda();
        }
        return instance;
    }

    private Lambda() {
    }

    public boolean isActivated() {
        String postCommand = this.getPostJobCommand();
        postCommand = postCommand == null ? null : postCommand.trim();
        if (postCommand == null || postCommand.isEmpty()) {
            return false;
        }

        String downloadCommand = this.getDownloadCommand();
        downloadCommand = downloadCommand == null ? null : downloadCommand.trim();
        if (downloadCommand == null || downloadCommand.isEmpty()) {
            return false;
        }

        String[] queues = this.getQueues();
        if (queues == null || queues.length < 1) {
            return false;
        }

        for (String queue : queues) {
            queue = queue == null ? null : queue.trim();
            if (queue == null || queue.isEmpty()) {
                continue;
            }

            return true;
        }

        return false;
    }

    public String[] getQueues() {
        String queues = Environments.getProp().getProperty(PROP_QUEUES, null);
        if (queues == null) {
            return null;
        }

        queues = queues.trim();
        if (queues.isEmpty()) {
            return null;
        }

        return SmartSplitter.split(queues, ' ', '\t', '\n', '\u000b', '\f', '\r', ',', ';');
    }

    public void setQueues(String queues) {
        queues = queues == null ? null : queues.trim();

        if (queues == null || queues.isEmpty()) {
            Environments.getProp().removeProperty(PROP_QUEUES);

        } else {
            Environments.getProp().setProperty(PROP_QUEUES, queues);
        }
    }

    public void setQueues(String[] queues) {
        if (queues == null || queues.length < 1) {
            return;
        }

        String totQueues = null;

        for (String queue : queues) {
            if (queue == null) {
                continue;
            }

            queue = queue.trim();
            if (queue.isEmpty()) {
                continue;
            }

            if (totQueues == null) {
                totQueues = queue;
            } else {
                totQueues = new StringBuilder(totQueues).append(",").append(queue).toString();
            }
        }

        if (totQueues == null || totQueues.isEmpty()) {
            return;
        }

        this.setQueues(totQueues);
    }

    public String getPostJobCommand() {
        return Environments.getProp().getProperty(PROP_POST_JOB, null);
    }

    public void setPostJobCommand(String command) {
        command = command == null ? null : command.trim();

        if (command == null || command.isEmpty()) {
            Environments.getProp().removeProperty(PROP_POST_JOB);

        } else {
            Environments.getProp().setProperty(PROP_POST_JOB, command);
        }
    }

    public boolean execPostJobCommand(File directory, String ... args) {
        if (directory == null) {
            return false;
        }

        String command = this.getPostJobCommand();
        if (command == null || command.isEmpty()) {
            return false;
        }

        return this.executeCommand(directory, command, args);
    }

    public String getDownloadCommand() {
        return Environments.getProp().getProperty(PROP_DOWNLOAD, null);
    }

    public void setDownloadCommand(String command) {
        command = command == null ? null : command.trim();

        if (command == null || command.isEmpty()) {
            Environments.getProp().removeProperty(PROP_DOWNLOAD);

        } else {
            Environments.getProp().setProperty(PROP_DOWNLOAD, command);
        }
    }

    public boolean execDownloadCommand(File directory, String ... args) {
        if (directory == null) {
            return false;
        }

        String command = this.getDownloadCommand();
        if (command == null || command.isEmpty()) {
            return false;
        }

        return this.executeCommand(directory, command, args);
    }

    private boolean executeCommand(File directory, String command, String ... args) {
        if (directory == null) {
            return false;
        }

        try {
            if (!directory.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        command = command == null ? null : command.trim();
        if (command == null || command.isEmpty()) {
            return false;
        }

        String commandName = new File(command).getName();
        commandName = commandName == null ? null : commandName.trim();
        if (commandName == null || commandName.isEmpty()) {
            return false;
        }

        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(directory);
            builder.command().add(command);

            if (args != null && args.length > 0) {
                for (String arg : args) {
                    arg = arg == null ? null : arg.trim();
                    if (arg == null || arg.isEmpty()) {
                        continue;
                    }

                    builder.command().add(arg);
                }
            }

            builder.redirectOutput(new File(directory, new StringBuilder(commandName).append(".out").toString()));
            builder.redirectError(new File(directory, new StringBuilder(commandName).append(".err").toString()));

            Process process = builder.start();
            int endCode = process.waitFor();
            if (endCode == 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
