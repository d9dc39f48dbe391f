/*
 * Parses a comma-separated table of pair potentials into a header of pair names and numeric rows.
 * The constructor reads the whole file at once. The first line with at least two fields becomes
 * the header. Later lines become rows only if they have the same number of fields and every field
 * parses as a number. Accessors index rows in file order.
 */
package jalvazo.project.property.nnp.classical;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.data.AbstractData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// the classical pair potentials fitted by sannp, read from its CSV: "r,A-A,A-B,..." then one row per distance
public final class NNPPotentialData extends AbstractData {

    /**
     * Empty until a header is found, and it stays empty if no line has a comma.
     */
    private String[] pairNames;

    private List<double[]> rows;

    public NNPPotentialData(Filoide root) throws IOException {
        super(root);

        this.pairNames = new String[0];
        this.rows = new ArrayList<>();
        this.read();
    }

    private void read() throws IOException {
        try (LivingReader reader = new LivingReader(this.root)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Splitting around commas with their spaces turns " 1.0 , 2.5" into ["1.0",
                // "2.5"]. split drops trailing empty fields, so "1.0,2.0," counts as two. Blank
                // lines and lines without a comma are skipped.
                String[] items = line.trim().split("\\s*,\\s*");
                if (items.length < 2) {
                    continue;
                }

                // The first line with two or more fields becomes the header whatever it holds,
                // minus its first (distance) column. For example, "r,A-A,A-B" gives ["A-A",
                // "A-B"].
                if (this.pairNames.length < 1) {
                    this.pairNames = new String[items.length - 1];
                    for (int i = 1; i < items.length; i++) {
                        this.pairNames[i - 1] = items[i];
                    }
                    continue;
                }

                // With two pairs a row needs exactly three fields; any other count drops the line
                // silently.
                if (items.length != this.pairNames.length + 1) {
                    continue;
                }

                // The distance stays at [0], so pair i sits at [i + 1], as getV reads it.
                double[] row = new double[items.length];
                try {
                    for (int i = 0; i < items.length; i++) {
                        row[i] = Double.parseDouble(items[i]);
                    }
                } catch (NumberFormatException e) {
                    // A single non-numeric field, as in "1.0,abc,2", discards the whole row.
                    continue;
                }
                this.rows.add(row);
            }
        }
    }

    public int numPairs() {
        return this.pairNames.length;
    }

    public int numPoints() {
        return this.rows.size();
    }

    public String getPairName(int iPair) {
        // Out of range gives null here, while getR and getV throw on a bad index.
        return iPair < 0 || iPair >= this.pairNames.length ? null : this.pairNames[iPair];
    }

    public double getR(int i) {
        return this.rows.get(i)[0];
    }

    public double getV(int i, int iPair) {
        return this.rows.get(i)[iPair + 1];
    }

    public double getRmax() {
        // Starting at 0.0 means no rows, or only negative distances, give 0.0.
        double rmax = 0.0;
        for (double[] row : this.rows) {
            rmax = Math.max(rmax, row[0]);
        }
        return rmax;
    }
}
