/*
 * Turns a configured command template into the argument array for an external job. getCommand
 * takes an MPIRUN launcher prefix when the process count is not 1, plus the main program of the
 * chosen type. It splits each into tokens, optionally inserts the queue flag and joins them.
 * Finally it substitutes the process count and option into their placeholders in every token.
 */
package jalvazo.run.nnp;

import jalvazo.com.path.NMDPath;
import jalvazo.run.RunningCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class NNPRunningCommand extends RunningCommand<NNPRunningCommandType> {

    /**
     * Matches $NP, ${NP} or $(NP), with spaces allowed inside the brackets; PATTERN_OPTION does
     * the same for OPT.
     */
    private static final Pattern PATTERN_PROC = Pattern.compile(//
            "\\$(NP|\\{\\s*NP\\s*\\}|\\(\\s*NP\\s*\\))");

    private static final Pattern PATTERN_OPTION = Pattern.compile(//
            "\\$(OPT|\\{\\s*OPT\\s*\\}|\\(\\s*OPT\\s*\\))");

    private boolean queue;
    private String option;

    public NNPRunningCommand(NNPRunningCommandType commandType) {
        super(commandType);

        this.queue  = false;
        this.option = null;
    }

    public void setQueue(boolean queue) {
        this.queue = queue;
    }

    public void setOption(String option) {
        this.option = option == null ? null : option.trim();
    }

    @Override
    public String[] getCommand(boolean unixServer) {
        int iProc = this.intProcess();

        String mpiCommand = null;
        // Any process count other than exactly 1 gets the launcher prefix, so 4 gives the MPIRUN
        // template followed by the main one.
        if (iProc != 1) {
            if (unixServer) {
                mpiCommand = NNPRunningCommandType.MPIRUN.getUnixCommand();
            } else {
                mpiCommand = NNPRunningCommandType.MPIRUN.getCommand();
            }
        }

        String mainCommand = null;
        // For the MPIRUN type itself only the launcher is used, with no second copy.
        if (!(this.commandType == NNPRunningCommandType.MPIRUN)) {
            if (unixServer) {
                mainCommand = this.commandType.getUnixCommand();
            } else {
                mainCommand = this.commandType.getCommand();
            }
        }

        List<String> mpiCommandList = null;
        if (mpiCommand != null && !mpiCommand.isEmpty()) {
            if (unixServer) {
                mpiCommandList = RunningCommand.splitCommand(mpiCommand, null);
            } else {
                mpiCommandList = RunningCommand.splitCommand(mpiCommand, NMDPath.getInstance().getMPIPath());
            }
        }

        List<String> mainCommandList = null;
        if (mainCommand != null && !mainCommand.isEmpty()) {
            if (unixServer) {
                mainCommandList = RunningCommand.splitCommand(mainCommand, null);
            } else {
                mainCommandList = RunningCommand.splitCommand(mainCommand, NMDPath.getInstance().getPath());
            }
        }

        if (this.queue && (mainCommandList != null && !mainCommandList.isEmpty())) {
            // Index 1 places the flag right after the program token.
            mainCommandList.add(1, "--que");
        }

        List<String> commandList = null;

        if (mpiCommandList != null && !mpiCommandList.isEmpty()) {
            if (commandList == null) {
                commandList = new ArrayList<>();
            }

            commandList.addAll(mpiCommandList);
        }

        if (mainCommandList != null && !mainCommandList.isEmpty()) {
            if (commandList == null) {
                commandList = new ArrayList<>();
            }

            commandList.addAll(mainCommandList);
        }

        if (commandList == null || commandList.isEmpty()) {
            return null;
        }

        String[] command = new String[commandList.size()];
        command = commandList.toArray(command);
        if (command == null || command.length < 1) {
            return null;
        }

        // Placeholders are replaced after splitting, so an option such as "-a -b" stays one
        // argument token.
        for (int i = 0; i < command.length; i++) {
            if (command[i] == null || command[i].isEmpty()) {
                continue;
            }

            if (this.process != null && !this.process.isEmpty()) {
                if (iProc > 0) {
                    // With intProcess() giving 4, "-np $NP" becomes "-np 4".
                    command[i] = PATTERN_PROC.matcher(command[i]).replaceAll(Integer.toString(iProc));
                } else {
                    // Otherwise the raw process text is used; backslash and dollar are escaped
                    // because replaceAll gives them special meaning in a replacement.
                    String process = this.process.replace("\\", "\\\\").replace("$", "\\$");
                    command[i] = PATTERN_PROC.matcher(command[i]).replaceAll(process);
                }
            }

            // A null or blank option leaves the $OPT placeholder in the token as written.
            if (this.option != null && !this.option.isEmpty()) {
                String option = this.option.replace("\\", "\\\\").replace("$", "\\$");
                command[i] = PATTERN_OPTION.matcher(command[i]).replaceAll(option);
            }
        }

        return command;
    }
}
