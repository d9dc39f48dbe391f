/*
 * Each constant pairs a settings key with a default command line. getCommand reads the local
 * setting and getUnixCommand reads the server setting; both trim the text and fall back to the
 * default when it is missing or blank. setCommand stores the trimmed text, or removes the key for
 * blank or null input so that the default applies again.
 */
package jalvazo.run.lammps;

import jalvazo.com.env.Environments;
import jalvazo.run.RunningCommandType;

// the programs of LAMMPS runs, with their command lines kept in the settings (defaults: Debian's names)
public enum LMRunningCommandType implements RunningCommandType {

    /**
     * $NP is replaced by the process count when LMRunningCommand builds the command.
     */
    MPIRUN("command_mpirun_lammps", "mpirun -np $NP"),

    LAMMPS("command_lammps", "lmp"),

    LAMMPS_GPU("command_lammps_gpu", "lmp_gpu"),

    LAMMPS_OC20("command_lammps_oc20", "lmp_oc20"),

    LAMMPS_M3GNET("command_lammps_m3gnet", "lmp_m3gnet"),

    LAMMPS_CHGNET("command_lammps_chgnet", "lmp_chgnet");

    private String propKey;

    private String defaultCommand;

    private LMRunningCommandType(String propKey, String defaultCommand) {
        this.propKey = propKey;
        this.defaultCommand = defaultCommand;
    }

    @Override
    public String getCommand() {
        String command = Environments.getProp().getProperty(this.propKey);
        return command == null || command.trim().isEmpty() ? this.defaultCommand : command.trim();
    }

    @Override
    public String getUnixCommand() {
        String command = Environments.getProp().getUnixProperty(this.propKey);
        return command == null || command.trim().isEmpty() ? this.defaultCommand : command.trim();
    }

    @Override
    public void setCommand(String command) {
        // Blank or null input removes the setting instead of storing an empty command.
        if (command != null && !command.trim().isEmpty()) {
            Environments.getProp().setProperty(this.propKey, command.trim());
        } else {
            Environments.getProp().removeProperty(this.propKey);
        }
    }
}
