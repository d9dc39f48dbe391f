/*
 * Holds a LAMMPS input as a list of LMCommand, one per line. updateInputData replaces the list
 * from a text, and toString joins the commands with the system line separator. Every method is
 * synchronized on the instance, so a text update and a read can't interleave.
 */
package jalvazo.input.lammps;

import java.util.ArrayList;
import java.util.List;

// an input script of LAMMPS: its lines as commands, in order
public class LMInput {

    private List<LMCommand> commands;

    public LMInput() {
        this.commands = new ArrayList<>();
    }

    public LMInput(String text) {
        this();
        this.updateInputData(text);
    }

    // the lines of the text become the commands
    public synchronized void updateInputData(String text) {
        this.commands.clear();
        // The text is split at \n, \r\n or a lone \r; the limit -1 keeps empty lines, which become
        // blank commands.
        String[] lines = text == null ? new String[0] : text.split("\\r?\\n|\\r", -1);
        int numLines = lines.length;
        // Only blank lines at the end are dropped, so "a\n\n" gives one command, while blank lines
        // between commands stay.
        while (numLines > 0 && lines[numLines - 1].trim().isEmpty()) {
            numLines--;
        }

        for (int i = 0; i < numLines; i++) {
            this.commands.add(LMCommand.parse(lines[i]));
        }
    }

    public synchronized LMInput copy() {
        // The copy is rebuilt from the text, so it has its own LMCommand objects.
        return new LMInput(this.toString());
    }

    public synchronized int numCommands() {
        return this.commands.size();
    }

    public synchronized LMCommand getCommand(int index) {
        return index < 0 || index >= this.commands.size() ? null : this.commands.get(index);
    }

    // the index of the first command of the name, or -1
    public synchronized int indexOfCommand(String name) {
        for (int i = 0; i < this.commands.size(); i++) {
            // Names are compared exactly, so case matters.
            if (this.commands.get(i).getName().equals(name)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder();
        for (LMCommand command : this.commands) {
            builder.append(command).append(System.lineSeparator());
        }

        return builder.toString();
    }
}
