/*
 * Holds one line of an input as name, values and comment. parse splits a line at the first '#',
 * then splits the rest at whitespace. toString writes the line back with the name padded to 16
 * columns. The constructor, getValues and setValues clone the values array, so callers can't
 * change the stored array from outside.
 */
package jalvazo.input.lammps;

import java.util.Arrays;

// a line of a LAMMPS input: the command, its values, and the comment after '#' (a blank or comment line has no name)
public class LMCommand {

    private String name;

    private String[] values;

    private String comment;

    public LMCommand(String name, String... values) {
        // The name is trimmed and never null; an empty name marks a blank or comment-only line.
        this.name = name == null ? "" : name.trim();
        this.values = values == null ? new String[0] : values.clone();
        this.comment = null;
    }

    // reads a line of an input
    public static LMCommand parse(String line) {
        String text = line == null ? "" : line;
        String comment = null;
        int index = text.indexOf('#');
        if (index > -1) {
            // The comment keeps everything after the first '#', spaces included, so toString
            // writes it back unchanged.
            comment = text.substring(index + 1);
            text = text.substring(0, index);
        }

        // For example, "pair_style  lj/cut 2.5 # LJ" gives the name pair_style, the values lj/cut
        // and 2.5, and the comment " LJ".
        String[] words = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
        LMCommand command = new LMCommand(words.length < 1 ? "" : words[0],
                words.length < 2 ? new String[0] : Arrays.copyOfRange(words, 1, words.length));
        command.comment = comment;
        return command;
    }

    public String getName() {
        return this.name;
    }

    public String[] getValues() {
        return this.values.clone();
    }

    public void setValues(String... values) {
        this.values = values == null ? new String[0] : values.clone();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.name);
        if (!this.name.isEmpty() && this.values.length > 0) {
            // With a name of length 10, six spaces are added, so values start in column 17; a name
            // of 16 or more characters gets one space.
            builder.append(" ".repeat(Math.max(1, 16 - this.name.length())));
            builder.append(String.join(" ", this.values));
        }

        if (this.comment != null) {
            // A comment-only line is written as "#..." with no space in front; a name with no
            // values is written alone.
            builder.append(this.name.isEmpty() ? "#" : " #").append(this.comment);
        }

        return builder.toString();
    }
}
