/*
 * Parses XYZ text frame by frame into XYZGeometry objects and keeps them in read order. Each frame
 * takes its lattice from a Lattice="..." entry on its comment line. The reading constructor stops
 * with an IOException naming the line at the first bad atom count, atom line or lattice, and also
 * when the text holds no frame.
 */
package jalvazo.project.property.xyz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the frames of an XYZ file (extended XYZ: Lattice="ax ay az bx by bz cx cy cz" on the comment line)
public class XYZMovieData {

    /**
     * Matches the key in any letter case, allows spaces around the equals sign and captures the
     * text between the quotes.
     */
    private static final Pattern LATTICE = Pattern.compile("Lattice\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private List<XYZGeometry> geometries;

    public XYZMovieData() {
        this.geometries = new ArrayList<>();
    }

    // reads all frames; IOException with the line number when the text is not XYZ
    public XYZMovieData(Reader reader) throws IOException {
        this();

        BufferedReader bufferedReader = new BufferedReader(reader);
        // Counts every line read, including comment and atom lines, so each message points at the
        // line that failed.
        int lineNumber = 0;
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            lineNumber++;
            // Blank lines are skipped only where a new frame's count is expected; a blank line
            // where an atom is expected splits into one empty word and fails below.
            if (line.trim().isEmpty()) {
                continue;
            }

            int natom = 0;
            try {
                natom = Integer.parseInt(line.trim());
            } catch (NumberFormatException e) {
                throw new IOException("line " + lineNumber + ": number of atoms expected: " + line.trim());
            }
            if (natom < 1) {
                throw new IOException("line " + lineNumber + ": no atoms.");
            }

            XYZGeometry geometry = new XYZGeometry();
            // The line after the count is always taken as the comment. If the text ends there, an
            // empty string is matched instead, and the first atom line then fails as missing.
            String comment = bufferedReader.readLine();
            lineNumber++;
            Matcher matcher = LATTICE.matcher(comment == null ? "" : comment);
            if (matcher.find()) {
                geometry.setLattice(parseLattice(matcher.group(1), lineNumber));
            }

            for (int i = 0; i < natom; i++) {
                line = bufferedReader.readLine();
                lineNumber++;
                // A missing line at the end of the text gives no words and so the same error as a
                // short line; words after the fourth are ignored.
                String[] words = line == null ? new String[0] : line.trim().split("\\s+");
                if (words.length < 4) {
                    throw new IOException("line " + lineNumber + ": atom expected (name x y z).");
                }
                try {
                    geometry.addAtom(words[0], Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                } catch (NumberFormatException e) {
                    throw new IOException("line " + lineNumber + ": bad coordinate: " + line.trim());
                }
            }

            this.geometries.add(geometry);
        }

        if (this.geometries.isEmpty()) {
            throw new IOException("no atoms.");
        }
    }

    private static double[][] parseLattice(String text, int lineNumber) throws IOException {
        String[] words = text.trim().split("\\s+");
        // Empty quotes split into a single empty word and also fail this check.
        if (words.length != 9) {
            throw new IOException("line " + lineNumber + ": Lattice needs 9 numbers.");
        }

        double[][] lattice = new double[3][3];
        try {
            for (int i = 0; i < 9; i++) {
                // Word i goes to row i/3 and column i%3, so the sixth word (i = 5), bz, lands in
                // lattice[1][2].
                lattice[i / 3][i % 3] = Double.parseDouble(words[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("line " + lineNumber + ": bad Lattice: " + text);
        }
        return lattice;
    }

    public synchronized void addGeometry(XYZGeometry geometry) {
        if (geometry != null) {
            this.geometries.add(geometry);
        }
    }

    public synchronized int numGeometries() {
        return this.geometries.size();
    }

    public synchronized XYZGeometry getGeometry(int index) {
        // Unlike getScfStep-style getters, this throws for an index out of range, as List.get
        // does.
        return this.geometries.get(index);
    }

    public synchronized XYZGeometry[] getGeometries() {
        // The array is new, but it holds the same geometry objects as the list.
        return this.geometries.toArray(new XYZGeometry[0]);
    }
}
