package jalvazo.input.slhmc;

import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the input of slhmc: one namelist &SLHMC of the run settings; toString() is the input file
public final class HMCInput {

    private static final String NAMELIST = "SLHMC";

    private static final Pattern NAMELIST_TEXT = Pattern.compile("(?s)^\\s*&(\\w+)(.*?)/\\s*$");

    private static final Pattern ASSIGNMENT = Pattern.compile("[\\s,]*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s,'\"]+)[\\s,]*");

    // restart: 0 starts anew; initialTrain: 1 trains first by FPMD (fpmdSteps), 0 starts from the force field there;
    // dftSteps HMC trials (each of mdSteps NNP-MD steps), the NNP trained again after every trainSteps of them
    private static final String[][] DEFAULTS = {
            { "restart", "0" }, { "initialTrain", "1" }, { "fpmdSteps", "4" }, { "dftSteps", "6" }, { "trainSteps", "3" },
            { "mdSteps", "5" }, { "timeStep", "1.0" }, { "temperature", "300.0" }, { "ensemble", "'NVT'" },
            { "pressure", "0.0" }, { "autoSteps", "0" }, { "aprioriNPH", "0" } };

    private QENamelist namelist;

    public HMCInput() {
        this.namelist = new QENamelist(NAMELIST);
        for (String[] value : DEFAULTS) {
            this.namelist.setValue(QEValueBase.getInstance(value[0], value[1]));
        }
    }

    public HMCInput(String text) throws IOException {
        this();

        Matcher matcher = NAMELIST_TEXT.matcher(text == null ? "" : text.replaceAll("[!#][^\\n]*", ""));
        if (!matcher.matches() || !NAMELIST.equalsIgnoreCase(matcher.group(1))) {
            throw new IOException("the input is one namelist &" + NAMELIST + " ... /");
        }

        String body = matcher.group(2);
        Matcher assignment = ASSIGNMENT.matcher(body);
        for (int position = 0; !body.substring(position).trim().isEmpty(); position = assignment.end()) {
            assignment.region(position, body.length());
            if (!assignment.lookingAt()) {
                throw new IOException("&" + NAMELIST + ": name = value expected: " + body.substring(position).trim().split("\\n")[0]);
            }
            this.namelist.setValue(QEValueBase.getInstance(assignment.group(1), assignment.group(2)));
        }
    }

    public QENamelist getNamelist() {
        return this.namelist;
    }

    @Override
    public String toString() {
        return this.namelist.toString();
    }
}
