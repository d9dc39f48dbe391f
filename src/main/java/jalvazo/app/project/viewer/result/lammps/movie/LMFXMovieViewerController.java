/*
 * Builds movie geometries from a LAMMPS xyz dump and caches them until the dump file's length
 * changes. On a reload it reads the temporary data file: element names come from its first line,
 * and box lengths and tilts from its bound lines. It then parses the dump up to its last complete
 * line. Each geometry is rebuilt with that lattice, with numeric atom types replaced by element
 * names. A failed reload keeps the previous data.
 */
package jalvazo.app.project.viewer.result.lammps.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.movie.xyz.NLFXXYZMovieViewerController;
import jalvazo.atoms.model.Cell;
import jalvazo.com.filoide.Filoide;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// the geometries of an xyz dump of LAMMPS: atom types named by the elements and the box of the data file
public final class LMFXMovieViewerController extends NLFXXYZMovieViewerController {

    private LMProject project;

    /**
     * Starts at -1, so the first call reads any existing dump, even an empty one of length 0.
     */
    private long dumpLength;

    /**
     * Null until a read succeeds, and returned unchanged when nothing changed or a read fails.
     */
    private XYZMovieData movieData;

    public LMFXMovieViewerController(NLFXProjectController projectController, LMProject project, Cell cell) {
        super(projectController, cell);

        this.project = project;
        this.dumpLength = -1L;
        this.movieData = null;
    }

    // read again when the dump has grown
    @Override
    protected XYZMovieData getXYZMovieData() {
        Filoide filoide = LMFXMovieButton.getDumpFiloide(this.project);
        File dumpFile = filoide == null || !filoide.isFile() ? null : filoide.getFile();
        // Change is detected by length only, so a dump rewritten to the same length is not read
        // again.
        if (dumpFile == null || dumpFile.length() == this.dumpLength) {
            return this.movieData;
        }

        try {
            List<String> data = Files.readAllLines(new File(this.project.getDirectory(), this.project.getTemporaryDatFileName()).toPath());
            // The text after "LAMMPS data file:" is taken as element names in type order. For
            // example, "LAMMPS data file: Si O" gives [Si, O].
            String[] elements = data.get(0).replaceFirst("^LAMMPS data file:", "").trim().split("\\s+");
            double[][] lattice = new double[3][3];
            for (String line : data) {
                String[] words = line.trim().split("\\s+");
                // A bound line such as "0.0 5.43 xlo xhi" sets lattice[0][0] = 5.43 - 0.0 = 5.43.
                // The y and z lines fill the next two diagonal entries.
                if (line.contains("xlo xhi") || line.contains("ylo yhi") || line.contains("zlo zhi")) {
                    int i = line.contains("xlo") ? 0 : (line.contains("ylo") ? 1 : 2);
                    lattice[i][i] = Double.parseDouble(words[1]) - Double.parseDouble(words[0]);
                } else if (line.contains("xy xz yz")) {
                    lattice[1][0] = Double.parseDouble(words[0]);
                    lattice[2][0] = Double.parseDouble(words[1]);
                    lattice[2][1] = Double.parseDouble(words[2]);
                }
            }

            // ISO-8859-1 maps every byte to a char, so decoding cannot fail on bytes that are
            // invalid in other charsets.
            String text = Files.readString(dumpFile.toPath(), StandardCharsets.ISO_8859_1);
            // Cutting after the last newline drops a line still being written, so a dump read
            // mid-run parses only complete lines.
            XYZMovieData readData = new XYZMovieData(new StringReader(text.substring(0, text.lastIndexOf('\n') + 1)));
            XYZMovieData newData = new XYZMovieData();
            for (XYZGeometry geometry : readData.getGeometries()) {
                XYZGeometry newGeometry = new XYZGeometry();
                // Every rebuilt geometry shares this one lattice array.
                newGeometry.setLattice(lattice);
                String[] names = geometry.getNames();
                double[] coords = geometry.getCoordinates();
                for (int i = 0; i < geometry.numAtoms(); i++) {
                    // A numeric name is treated as a type. With elements [Si, O], type 2 becomes
                    // O. Type 0, types beyond the list and non-numeric names keep the dump's own
                    // name.
                    int type = names[i].matches("[0-9]+") ? Integer.parseInt(names[i]) : 0;
                    String name = type > 0 && type <= elements.length ? elements[type - 1] : names[i];
                    newGeometry.addAtom(name, coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]);
                }
                newData.addGeometry(newGeometry);
            }

            this.movieData = newData;
            // The length is recorded only after a complete rebuild, so a failed read is tried
            // again on the next call.
            this.dumpLength = dumpFile.length();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        return this.movieData;
    }

    @Override
    protected void setGeometryOptionToCell(Cell cell) {
        // the movie keeps the options of its cell
    }
}
