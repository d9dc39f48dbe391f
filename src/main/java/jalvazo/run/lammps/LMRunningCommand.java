/*
 * Builds the argument list of a LAMMPS run. An mpirun command comes first unless exactly one
 * process is asked for, then the LAMMPS program of the command type. Every $NP placeholder in the
 * words is then replaced by the process count. The Unix form takes the server's settings; the
 * local form is split with the local MPI and LAMMPS paths.
 */
package jalvazo.run.lammps;

import jalvazo.com.path.LMPath;
import jalvazo.run.RunningCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// the command line of LAMMPS, behind mpirun for more than one process
public final class LMRunningCommand extends RunningCommand<LMRunningCommandType> {

    /**
     * Matches $NP, ${NP} and $(NP), with spaces allowed inside the brackets.
     */
    private static final Pattern PATTERN_PROC = Pattern.compile("\\$(NP|\\{\\s*NP\\s*\\}|\\(\\s*NP\\s*\\))");

    public LMRunningCommand(LMRunningCommandType commandType) {
        super(commandType);
    }

    @Override
    public String[] getCommand(boolean unixServer) {
        int iProc = this.intProcess();

        List<String> commandList = new ArrayList<>();
        if (iProc != 1) {
            String mpiCommand = unixServer ? LMRunningCommandType.MPIRUN.getUnixCommand() : LMRunningCommandType.MPIRUN.getCommand();
            commandList.addAll(RunningCommand.splitCommand(mpiCommand, unixServer ? null : LMPath.getInstance().getMPIPath()));
        }

        // The MPIRUN type on its own gives only the mpirun words.
        if (this.commandType != LMRunningCommandType.MPIRUN) {
            String mainCommand = unixServer ? this.commandType.getUnixCommand() : this.commandType.getCommand();
            commandList.addAll(RunningCommand.splitCommand(mainCommand, unixServer ? null : LMPath.getInstance().getPath()));
        }

        if (commandList.isEmpty()) {
            return null;
        }

        // A positive count is put in as a number; otherwise the raw process text is used, with
        // backslash and dollar escaped because replaceAll treats them as special in a replacement.
        String process = iProc > 0 ? Integer.toString(iProc) : this.process.replace("\\", "\\\\").replace("$", "\\$");
        String[] command = commandList.toArray(new String[0]);
        for (int i = 0; i < command.length; i++) {
            command[i] = PATTERN_PROC.matcher(command[i]).replaceAll(process);
        }

        return command;
    }
}
