/*
 * readLog parses a whole log into local collections and only then swaps them into the fields under
 * the object's lock. Callers using the synchronized getters therefore see the old result or the
 * new one, never a half-read log. Each read rebuilds the list from scratch. The version grows on
 * each readLog and clear, so a poller can compare getVersion to tell when to redraw.
 */
package jalvazo.project.property.lammps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the thermo output of a LAMMPS log (step, PotEng, KinEng, TotEng, Enthalpy), its units, and whether the run is done
public class LMProjectThermoList {

    /**
     * Order matters: toThermo takes index 0 as the step and passes 1 to 4 to the LMProjectThermo
     * constructor in this order.
     */
    private static final String[] COLUMNS = { "Step", "PotEng", "KinEng", "TotEng", "Enthalpy" };

    private List<LMProjectThermo> thermos;

    private String units;

    private boolean done;

    // changes whenever the list is read anew
    private int version;

    public LMProjectThermoList() {
        this.thermos = new ArrayList<>();
        this.units = "lj";
        this.done = false;
        this.version = 0;
    }

    // reads the log: the units command, the rows under each thermo header, and the end of the run
    public void readLog(Reader reader) throws IOException {
        List<LMProjectThermo> newThermos = new ArrayList<>();
        // With no units command in the log, the LAMMPS default lj is kept.
        String newUnits = "lj";
        boolean newDone = false;

        BufferedReader bufferedReader = new BufferedReader(reader);
        int[] columns = null;
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            // A blank line trims to one empty word, so it matches none of the keyword branches.
            String[] words = line.trim().split("\\s+");
            // A units command ends any current block of rows, so only a later Step header starts
            // taking rows again.
            if (words.length > 1 && "units".equals(words[0])) {
                newUnits = words[1];
                columns = null;
            } else if (words.length > 0 && "Step".equals(words[0])) {
                // Each wanted column is found by name in the header, and a missing name gets -1.
                // For example, the header "Step Temp PotEng KinEng TotEng" maps to {0, 2, 3, 4,
                // -1}, and Enthalpy later reads as NaN.
                columns = new int[COLUMNS.length];
                for (int i = 0; i < COLUMNS.length; i++) {
                    columns[i] = Arrays.asList(words).indexOf(COLUMNS[i]);
                }
            } else if (line.startsWith("Loop time of") || line.startsWith("ERROR")) {
                columns = null;
            } else if (line.startsWith("Total wall time")) {
                // The run counts as done only once this line appears, even if rows were read
                // before it.
                newDone = true;
            } else if (columns != null) {
                LMProjectThermo thermo = toThermo(words, columns);
                if (thermo == null) {
                    // Any line that does not parse ends the block, and rows after it are ignored
                    // until the next Step header.
                    columns = null;
                } else {
                    newThermos.add(thermo);
                }
            }
        }

        // The swap and the version bump happen together under the lock, so a changed version
        // always comes with the new rows, units and done flag.
        synchronized (this) {
            this.thermos = newThermos;
            this.units = newUnits;
            this.done = newDone;
            this.version++;
        }
    }

    private static LMProjectThermo toThermo(String[] words, int[] columns) {
        double[] values = new double[COLUMNS.length];
        try {
            for (int i = 0; i < COLUMNS.length; i++) {
                // A column missing from the header, or lying past the end of a short line, becomes
                // NaN, while any unparseable word rejects the whole line. For example, words
                // {"100", "-5.2"} with columns {0, 1, -1, -1, -1} give {100, -5.2, NaN, NaN, NaN}.
                values[i] = columns[i] < 0 || columns[i] >= words.length ? Double.NaN : Double.parseDouble(words[columns[i]]);
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // A row without a step is rejected. The step may be written as a double: "1.5e3" becomes
        // 1500.
        return Double.isNaN(values[0]) ? null : new LMProjectThermo((int) values[0], values[1], values[2], values[3], values[4]);
    }

    /**
     * The units are kept as they are; only the rows and the done flag are reset.
     */
    public synchronized void clear() {
        this.thermos = new ArrayList<>();
        this.done = false;
        this.version++;
    }

    public synchronized int numThermos() {
        return this.thermos.size();
    }

    public synchronized LMProjectThermo getThermo(int index) {
        // An index out of range gives null rather than throwing.
        return index < 0 || index >= this.thermos.size() ? null : this.thermos.get(index);
    }

    public synchronized String getUnits() {
        return this.units;
    }

    public synchronized boolean isDone() {
        return this.done;
    }

    public synchronized int getVersion() {
        return this.version;
    }
}
