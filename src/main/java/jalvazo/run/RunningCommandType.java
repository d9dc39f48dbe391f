package jalvazo.run;

// a program of a calculation kind: its command line, kept in the settings (with another one for Unix servers).
public interface RunningCommandType {

    public String getCommand();

    public String getUnixCommand();

    public void setCommand(String command);
}
