/*
 * Holds one K_POINTS card in one of three shapes chosen by its option string: gamma with no data,
 * automatic with a grid and per-axis offsets, or any other option with an explicit list of
 * weighted points. Only the grid, the offsets and the switch between gamma and automatic can be
 * set directly; the point list and other options arrive only through read or copyFrom. read
 * validates the text into a scratch card and copyFrom installs a snapshot of it, each change
 * firing one whole-card event. toString writes back the layout that read accepts.
 */
package jalvazo.input.qe.card;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// K_POINTS: gamma, an automatic grid (with offsets), or a list of points with weights (tpiba, crystal, ..._b, ..._c)
public class QEKPoints extends QECard {

    public static final String CARD_NAME = "K_POINTS";

    private static final String GAMMA = "gamma";

    private static final String AUTOMATIC = "automatic";

    /**
     * Compared verbatim with the constants, so read lowercases it before storing it.
     */
    private String option;

    private int[] kGrid;

    private int[] kOffset;

    private List<double[]> points;

    /**
     * A new card is automatic with a 1 1 1 grid and no offset.
     */
    public QEKPoints() {
        this.option = AUTOMATIC;
        this.kGrid = new int[] { 1, 1, 1 };
        this.kOffset = new int[] { 0, 0, 0 };
        this.points = new ArrayList<>();
    }

    public synchronized boolean isGamma() {
        return GAMMA.equals(this.option);
    }

    public synchronized boolean isAutomatic() {
        return AUTOMATIC.equals(this.option);
    }

    /**
     * Copies are returned so callers cannot change the card without an event.
     */
    public synchronized int[] getKGrid() {
        return this.kGrid.clone();
    }

    public synchronized int[] getKOffset() {
        return this.kOffset.clone();
    }

    public void setKGrid(int[] kGrid) {
        // A grid with fewer than three entries or any entry below 1 is ignored; only the first
        // three entries are kept.
        if (kGrid == null || kGrid.length < 3 || kGrid[0] < 1 || kGrid[1] < 1 || kGrid[2] < 1) {
            return;
        }
        synchronized (this) {
            this.kGrid = new int[] { kGrid[0], kGrid[1], kGrid[2] };
        }
        this.fireCardChanged(QECardEvent.EVENT_TYPE_CARD_CHANGED, -1);
    }

    public void setKOffset(int[] kOffset) {
        if (kOffset == null || kOffset.length < 3) {
            return;
        }
        synchronized (this) {
            // Any nonzero offset counts as 1, e.g. {0, 2, -1} is stored as {0, 1, 1}.
            this.kOffset = new int[] { kOffset[0] == 0 ? 0 : 1, kOffset[1] == 0 ? 0 : 1, kOffset[2] == 0 ? 0 : 1 };
        }
        this.fireCardChanged(QECardEvent.EVENT_TYPE_CARD_CHANGED, -1);
    }

    public void setGamma() {
        this.setOption(GAMMA);
    }

    public void setAutomatic() {
        this.setOption(AUTOMATIC);
    }

    private void setOption(String option) {
        synchronized (this) {
            // Choosing the current option again fires no event; grid, offsets and points are kept,
            // so switching back restores them.
            if (option.equals(this.option)) {
                return;
            }
            this.option = option;
        }
        this.fireCardChanged(QECardEvent.EVENT_TYPE_CARD_CHANGED, -1);
    }

    public void copyFrom(QEKPoints other) {
        if (other == null || other == this) {
            return;
        }
        String option;
        int[] kGrid;
        int[] kOffset;
        List<double[]> points = new ArrayList<>();
        // The other card is read under its own lock and this one written under its own, one after
        // the other, so this method never holds both monitors at once.
        synchronized (other) {
            option = other.option;
            kGrid = other.kGrid.clone();
            kOffset = other.kOffset.clone();
            // Each point is cloned so the two cards share no arrays.
            for (double[] point : other.points) {
                points.add(point.clone());
            }
        }
        synchronized (this) {
            this.option = option;
            this.kGrid = kGrid;
            this.kOffset = kOffset;
            this.points = points;
        }
        this.fireCardChanged(QECardEvent.EVENT_TYPE_CARD_CHANGED, -1);
    }

    @Override
    public void read(String option, List<String> lines) throws IOException {
        QEKPoints read = new QEKPoints();
        // A header without an option defaults to tpiba.
        read.option = option == null || option.isEmpty() ? "tpiba" : option.toLowerCase(Locale.ROOT);
        if (read.isAutomatic()) {
            String[] words = lines.isEmpty() ? new String[0] : lines.get(0).trim().split("\\s+");
            // Exactly one line with at least six words is required; extra words on it are ignored.
            if (words.length < 6 || lines.size() > 1) {
                throw new IOException(CARD_NAME + " automatic: one line of nk1 nk2 nk3 sk1 sk2 sk3 expected");
            }
            for (int i = 0; i < 3; i++) {
                read.kGrid[i] = parseInteger(words[i], CARD_NAME);
                read.kOffset[i] = parseInteger(words[i + 3], CARD_NAME);
                // Grid counts must be at least 1 and offsets 0 or 1; unlike setKOffset, read
                // rejects other values instead of mapping them.
                if (read.kGrid[i] < 1 || read.kOffset[i] < 0 || read.kOffset[i] > 1) {
                    throw new IOException(CARD_NAME + " automatic: grid > 0 and offsets 0 or 1 expected");
                }
            }
        } else if (!read.isGamma()) {
            // The first line is the count and must match the remaining lines exactly, e.g. "2"
            // followed by two point lines.
            int numPoints = lines.isEmpty() ? -1 : parseInteger(lines.get(0).trim(), CARD_NAME);
            if (numPoints < 1 || lines.size() != numPoints + 1) {
                throw new IOException(CARD_NAME + " " + read.option + ": the number of points and as many points expected");
            }
            for (String line : lines.subList(1, lines.size())) {
                String[] words = line.trim().split("\\s+");
                double[] point = new double[4];
                for (int i = 0; i < 4; i++) {
                    // Missing coordinates become NaN and a missing weight becomes 1.0; testing
                    // only kz then catches any line with fewer than three numbers, while words
                    // past the fourth are ignored.
                    point[i] = i < words.length ? parseReal(words[i], CARD_NAME) : (i < 3 ? Double.NaN : 1.0);
                }
                if (Double.isNaN(point[2])) {
                    throw new IOException(CARD_NAME + ": kx ky kz (weight) expected: " + line.trim());
                }
                read.points.add(point);
            }
        } else if (!lines.isEmpty()) {
            // gamma accepts no lines below its header.
            throw new IOException(CARD_NAME + " gamma: no lines expected below it");
        }
        this.copyFrom(read);
    }

    @Override
    public synchronized String toString() {
        // The stored, lowercased option follows the card name on the header.
        StringBuilder builder = new StringBuilder(CARD_NAME).append(" ").append(this.option).append("\n");
        if (this.isAutomatic()) {
            builder.append(String.format(Locale.ROOT, "  %d %d %d %d %d %d\n", this.kGrid[0], this.kGrid[1], this.kGrid[2],
                    this.kOffset[0], this.kOffset[1], this.kOffset[2]));
        } else if (!this.isGamma()) {
            builder.append("  ").append(this.points.size()).append("\n");
            for (double[] point : this.points) {
                // The weight uses %g, so 1.0 is written as 1.00000.
                builder.append(String.format(Locale.ROOT, "  %12.8f %12.8f %12.8f %g\n", point[0], point[1], point[2], point[3]));
            }
        }
        return builder.toString();
    }
}
