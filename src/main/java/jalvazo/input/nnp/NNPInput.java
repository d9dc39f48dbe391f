/*
 * Holds the &NNP namelist of sannp as a QENamelist. The namelist either starts from defaults or is
 * read from text by parse. updateInputData copies newly parsed values into the namelist already
 * held, so the same namelist object stays in use. copy writes the input out as text and reads it
 * back into a new object.
 */
package jalvazo.input.nnp;

import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the input of sannp: one namelist &NNP of the training settings; toString() is the input file
public final class NNPInput {

    private static final String NAMELIST = "NNP";

    /**
     * After comments are removed, the whole text must be one namelist: '&' and a name, a body, and
     * a closing '/' as the last non-space character; (?s) lets the body span lines.
     */
    private static final Pattern NAMELIST_TEXT = Pattern.compile("(?s)^\\s*&(\\w+)(.*?)/\\s*$");

    /**
     * Matches one assignment with optional spaces or commas around it; a value is a quoted text in
     * ' or " or a run without spaces, commas or quotes, as in "numEpoch = 200," or "name = 'a b'".
     */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "[\\s,]*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s,'\"]+)[\\s,]*");

    private static final String[][] DEFAULTS = {
            { "numEpoch", "100" }, { "forceWeight", "0.1" },
            { "rcutBehler", "6.0" }, { "numRadial", "4" }, { "numAngular", "2" },
            { "withClassical", "1" }, { "rcutClassical", "6.0" }, { "numClassical", "10" },
            { "withCharge", "0" }, { "insituTest", "0" }, { "trainCharge", "0" } };

    private QENamelist namelist;

    public NNPInput() {
        this.namelist = new QENamelist(NAMELIST);
        for (String[] value : DEFAULTS) {
            this.namelist.setValue(QEValueBase.getInstance(value[0], value[1]));
        }
    }

    public NNPInput(String text) throws IOException {
        this.namelist = parse(text);
    }

    private static QENamelist parse(String text) throws IOException {
        // Everything from '!' or '#' to the end of its line is removed before matching.
        String body = text == null ? "" : text.replaceAll("[!#][^\\n]*", "");
        Matcher matcher = NAMELIST_TEXT.matcher(body);
        // The name after '&' is matched ignoring case, so &nnp is accepted too.
        if (!matcher.matches() || !NAMELIST.equalsIgnoreCase(matcher.group(1))) {
            throw new IOException("the input is one namelist &" + NAMELIST + " ... /");
        }

        QENamelist namelist = new QENamelist(NAMELIST);
        body = matcher.group(2);
        Matcher assignment = ASSIGNMENT.matcher(body);
        int position = 0;
        // Assignments are read one after another from position; the loop ends when only whitespace
        // is left, and any text that is not an assignment stops the read, with the first line of
        // the rest in the message.
        while (!body.substring(position).trim().isEmpty()) {
            assignment.region(position, body.length());
            if (!assignment.lookingAt()) {
                throw new IOException("&" + NAMELIST + ": name = value expected: " + body.substring(position).trim().split("\\n")[0]);
            }
            // The value text goes to QEValueBase.getInstance as written, quotes included.
            namelist.setValue(QEValueBase.getInstance(assignment.group(1), assignment.group(2)));
            position = assignment.end();
        }

        return namelist;
    }

    public QENamelist getNamelist() {
        return this.namelist;
    }

    // the values of the text replace these (the listeners of the namelist are told)
    public void updateInputData(String text) throws IOException {
        // Parsing happens before any copying, so a bad text throws before a single value is
        // changed.
        this.namelist.copyValuesFrom(parse(text));
    }

    public NNPInput copy() {
        try {
            return new NNPInput(this.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return this.namelist.toString();
    }
}
