package jalvazo.run;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// a command line of a program, for a number of processes (an integer, or a text such as a variable of a job script).
public abstract class RunningCommand<T extends RunningCommandType> {

    // the words of a command line (quotes keep spaces); the first word is put in the folder if one is given.
    public static List<String> splitCommand(String command, String path) {
        List<String> words = new ArrayList<>();
        if (command == null) {
            return words;
        }

        StringBuilder word = null;
        char quote = 0;
        for (char c : command.trim().toCharArray()) {
            if (quote != 0 ? c == quote : (c == '"' || c == '\'')) {
                quote = quote != 0 ? 0 : c;
                word = word == null ? new StringBuilder() : word;
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }

        if (word != null) {
            words.add(word.toString());
        }

        path = path == null ? null : path.trim();
        if (!words.isEmpty() && path != null && !path.isEmpty() && !words.get(0).contains("/")) {
            words.set(0, new File(path, words.get(0)).getPath());
        }

        return words;
    }

    protected T commandType;

    protected String process;

    protected RunningCommand(T commandType) {
        if (commandType == null) {
            throw new IllegalArgumentException("commandType is null.");
        }

        this.commandType = commandType;
        this.process = null;
    }

    public void setProcess(int process) {
        this.process = Integer.toString(process);
    }

    // the number of processes, 1 if not set, -1 if it is not an integer.
    protected int intProcess() {
        if (this.process == null || this.process.isEmpty()) {
            return 1;
        }

        try {
            return Integer.parseInt(this.process);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // the command to run on this machine.
    public String[] getCommand() {
        return this.getCommand(false);
    }

    public abstract String[] getCommand(boolean unixServer);
}
