/*
 * Lists the external programs a run can launch, each with a settings key and a default template
 * holding $NP or $OPT placeholders. getCommand reads the local setting and falls back to the
 * default; getUnixCommand reads the separate unix setting the same way. setCommand stores a
 * trimmed value, and a blank one removes the key so the default applies again.
 */
package jalvazo.run.nnp;

import jalvazo.com.env.Environments;
import jalvazo.run.RunningCommandType;

public enum NNPRunningCommandType implements RunningCommandType {

    MPIRUN("command_mpirun_sannp", "mpirun -np $NP"),

    NNP("command_sannp", "sannp $OPT"),

    NNP_GPU("command_sannp_gpu", "sannp_gpu $OPT"),

    SLHMC("command_slhmc", "slhmc $OPT");

    private String propKey;

    private String defaultCommand;

    private NNPRunningCommandType(String propKey, String defaultCommand) {
        this.propKey = propKey;
        this.defaultCommand = defaultCommand;
    }

    @Override
    public String getCommand() {
        String command = Environments.getProp().getProperty(this.propKey, this.defaultCommand);

        return command == null ? null : command.trim();
    }

    @Override
    public String getUnixCommand() {
        String command = Environments.getProp().getUnixProperty(this.propKey);

        return command == null ? this.defaultCommand : command.trim();
    }

    @Override
    public void setCommand(String command) {
        if (command != null && !command.trim().isEmpty()) {
            Environments.getProp().setProperty(this.propKey, command.trim());
        } else {
            Environments.getProp().removeProperty(this.propKey);
        }
    }
}
