/*
 * Reads a whitespace-separated table of numbers from the root file into memory when the object is
 * built, and gives subclasses row-and-column access to it. A line with any token that does not
 * parse as a double is dropped whole, so row indices count only the lines that were kept.
 */
package jalvazo.project.property.slhmc;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.data.AbstractData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a table of numbers written by slhmc: one row a line, '#' starts a comment
public abstract class HMCAbstractData extends AbstractData {

    protected List<double[]> rows;

    protected HMCAbstractData(Filoide root) throws IOException {
        super(root);

        this.rows = new ArrayList<>();
        try (LivingReader reader = new LivingReader(this.root)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A blank or comment-only line leaves one empty token, and its parse fails, so
                // that line is skipped as well.
                String[] items = line.replaceAll("#.*", "").trim().split("\\s+");
                double[] row = new double[items.length];
                try {
                    for (int i = 0; i < items.length; i++) {
                        row[i] = Double.parseDouble(items[i]);
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
                this.rows.add(row);
            }
        }
    }

    public int numPoints() {
        return this.rows.size();
    }

    protected double getValue(int i, int column) {
        double[] row = i < 0 || i >= this.rows.size() ? null : this.rows.get(i);
        // Rows may differ in length. A missing row, or a column past the end of the row, gives
        // 0.0; for example, column 3 of a two-value row returns 0.0.
        return row == null || column >= row.length ? 0.0 : row[column];
    }
}
