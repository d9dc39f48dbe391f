/*
 * Parses a TB3 geometry-optimisation log into a list of geometries, each with energy, cell,
 * stress, atom positions and forces. parse runs the SCF parser on the same file first, and then
 * reads the geometry blocks with a reader of its own. Each geometry block starts at an FCALL line,
 * and a "Relax done" line marks the list converged and ends the reading. The atom count from the
 * first block sets how many atoms are read from every later block.
 */
package jalvazo.run.parser.tb3;

import jalvazo.atoms.model.Cell;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.tb3.TB3ProjectGeometry;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.property.tb3.TB3ProjectProperty;

import java.io.FileNotFoundException;
import java.io.IOException;

public class TB3OptParser extends TB3LogParser {

    /**
     * Built with the same property, so the SCF data and the optimisation list are stored in one
     * project property.
     */
    private TB3ScfParser scfParser;
    private TB3ProjectGeometryList geometryList;

    public TB3OptParser(TB3ProjectProperty property) {
        super(property);

        this.scfParser = new TB3ScfParser(this.property);
        this.geometryList = this.property.getOptList();
    }

    /**
     * Does nothing when the property has no optimisation list.
     */
    public void setGeometryOptionFromCell(Cell cell) {
        if (this.geometryList != null) {
            this.geometryList.setGeometryOptionFromCell(cell);
        }
    }

    /**
     * The SCF parse runs first, so a failure there stops the call before any geometry is read.
     */
    @Override
    public void parse(Filoide filoide) throws IOException {
        this.scfParser.parse(filoide);
        parseGeometry(filoide);
    }

    /**
     * The list is cleared before and after a failed read, and saved in every case by the finally
     * block.
     */
    private void parseGeometry(Filoide filoide) throws IOException {
        if (this.geometryList != null) {
            this.geometryList.clearGeometries();
        }

        // --- kernel ---
        try {
            parseGeometryKernel(filoide);

        } catch (IOException e) {
            if (this.geometryList != null) {
                this.geometryList.clearGeometries();
            }

            throw e;

        } finally {
            this.property.saveOptList();
        }
    }

    private void parseGeometryKernel(Filoide filoide) throws IOException {

        LivingReader reader = null;

        try {
            reader = new LivingReader(filoide);

            // -1 means the count is unknown, so the first block ends at a blank line; after that,
            // each block reads exactly as many atoms as the previous one had.
            int numAtoms = -1;
            TB3ProjectGeometry geometry = null;
            // A null result ends the loop, whether it comes from the end of the file, a "Relax
            // done" line or a malformed block, so no block after a bad one is read.
            while ((geometry = getGeometry(reader, numAtoms)) != null) {
                numAtoms = geometry.numAtoms();
                if (this.geometryList != null) {
                    this.geometryList.addGeometry(geometry);
                }
            }

        } catch (FileNotFoundException e) {
            throw e;

        } catch (IOException e) {
            throw e;

        } finally {
            if (reader != null) {
                try {
                    reader.close();

                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Returns one parsed block, or null on any format error, at the end of the input, or when
     * relaxation has finished.
     */
    private TB3ProjectGeometry getGeometry(LivingReader reader, int numAtoms) throws IOException {
        if (reader == null) {
            return null;
        }

        String line = null;
        String[] strList = null;

        // Lines are not trimmed here, so both markers must start at the very first column.
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("FCALL")) {
                break;
            }

            if (line.startsWith("Relax done")) {
                if (this.geometryList != null) {
                    this.geometryList.setConverged(true);
                }

                return null;
            }
        }

        if (line == null) {
            return null;
        }

        // The energy is the fourth whitespace-separated token, for example -12.5 in "FCALL 1
        // energy -12.5".
        strList = line.trim().split("\\s+");
        if (strList == null || strList.length < 4) {
            return null;
        }

        double energy = 0.0;
        try {
            energy = Double.parseDouble(strList[3]);

        } catch (Exception e) {
            return null;
        }

        TB3ProjectGeometry geometry = new TB3ProjectGeometry();

        geometry.setEnergy(energy);

        // The line after FCALL is read and ignored.
        line = reader.readLine();
        if (line == null) {
            return null;
        }

        double[][] lattice = new double[3][3];
        double[][] stress = new double[3][3];

        for (int i = 0; i < 3; i++) {
            line = reader.readLine();
            // The rows must come in order, as "A1=", "A2=" and then "A3="; any other prefix drops
            // the whole block.
            if (line == null || !line.startsWith("A" + (i + 1) + "=")) {
                return null;
            }

            // At least eight tokens are needed: indices 1 to 3 hold a lattice vector, index 4 is
            // skipped, and indices 5 to 7 hold the stress row of the same index.
            strList = line.trim().split("\\s+");
            if (strList == null || strList.length < 8) {
                return null;
            }

            try {
                lattice[i][0] = Double.parseDouble(strList[1]);
                lattice[i][1] = Double.parseDouble(strList[2]);
                lattice[i][2] = Double.parseDouble(strList[3]);
                stress[i][0] = Double.parseDouble(strList[5]);
                stress[i][1] = Double.parseDouble(strList[6]);
                stress[i][2] = Double.parseDouble(strList[7]);

            } catch (Exception e) {
                return null;
            }
        }

        geometry.setCell(lattice);
        geometry.setStress(stress);

        // One more line after the lattice is read and ignored before the atom rows.
        line = reader.readLine();
        if (line == null) {
            return null;
        }

        double a;
        double b;
        double c;
        double x;
        double y;
        double z;
        double fx;
        double fy;
        double fz;
        int iatom = 0;
        while ((line = reader.readLine()) != null) {
            // with an unknown number of atoms, a blank line ends the atom block
            if (numAtoms < 1 && line.isBlank()) {
                break;
            }

            // Atom rows use the same layout: a name, fractional a b c at indices 1 to 3, and
            // forces at indices 5 to 7. When the count is known, a blank line here has only one
            // token and rejects the block.
            strList = line.trim().split("\\s+");
            if (strList == null || strList.length < 8) {
                return null;
            }

            String name = strList[0];
            name = (name == null) ? null : name.trim();
            if (name == null || name.isEmpty()) {
                return null;
            }

            try {
                a = Double.parseDouble(strList[1]);
                b = Double.parseDouble(strList[2]);
                c = Double.parseDouble(strList[3]);
                fx = Double.parseDouble(strList[5]);
                fy = Double.parseDouble(strList[6]);
                fz = Double.parseDouble(strList[7]);

            } catch (Exception e) {
                return null;
            }

            // Converts fractional to Cartesian coordinates as a·A1 + b·A2 + c·A3; for example
            // a=0.5, b=c=0 with A1=(4,0,0) gives (2,0,0).
            x = a*lattice[0][0] + b*lattice[1][0] + c*lattice[2][0];
            y = a*lattice[0][1] + b*lattice[1][1] + c*lattice[2][1];
            z = a*lattice[0][2] + b*lattice[1][2] + c*lattice[2][2];

            geometry.addAtom(name, x, y, z);
            // The force index is the order in which atoms were added, so forces stay matched to
            // their atoms.
            geometry.setForce(iatom, fx, fy, fz);
            iatom++;

            if (numAtoms > 0 && iatom >= numAtoms) {
                break;
            }
        }

        // A block that has a header but no atom rows is treated as invalid.
        if (iatom < 1) {
            return null;
        }

        return geometry;
    }
}
