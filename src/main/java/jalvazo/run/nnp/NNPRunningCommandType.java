package jalvazo.run.nnp;

import jalvazo.com.env.Environments;
import jalvazo.run.RunningCommandType;

public enum NNPRunningCommandType implements RunningCommandType {

    MPIRUN("command_mpirun_sannp"),

    NNP("command_sannp"),

    NNP_GPU("command_sannp_gpu"),

    SLHMC("command_slhmc");

    private String propKey;

    private NNPRunningCommandType(String propKey) {
        this.propKey = propKey;
    }

    @Override
    public String getCommand() {
        String command = Environments.getProp().getProperty(this.propKey);

        return command == null ? null : command.trim();
    }

    @Override
    public String getUnixCommand() {
        String command = Environments.getProp().getUnixProperty(this.propKey);

        return command == null ? null : command.trim();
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
