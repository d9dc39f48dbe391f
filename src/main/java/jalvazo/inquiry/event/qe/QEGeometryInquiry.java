/*
 * Writes the last geometry in a Quantum ESPRESSO project's optimization result to a temporary file
 * and answers with a convergence flag and that file's path. execute checks the temporary file, the
 * property and the geometry list, then picks the final geometry and hands it to writeGeometry.
 * writeGeometry lays the cell and atoms out as plain text. Any failed check yields null, which the
 * base inquiry turns into the project path.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.com.math.Matrix3D;
import jalvazo.project.property.qe.QEProjectGeometry;
import jalvazo.project.property.qe.QEProjectGeometryList;
import jalvazo.project.property.qe.QEProjectProperty;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.stream.IntStream;

public class QEGeometryInquiry extends QEResultInquiry {

    public QEGeometryInquiry(String path) {
        super(path);
    }

    @Override
    protected String execute(QEProjectProperty property) {
        // The path is needed twice, as the write target and in the reply, so an unusable temporary
        // file ends the inquiry before any other work.
        File file = this.getTemporaryFile();
        String path = file == null ? null : file.getAbsolutePath();
        if (path == null || path.isEmpty()) {
            return null;
        }

        if (property == null) {
            return null;
        }

        QEProjectGeometryList geometryList = property.getOptList();
        geometryList = geometryList == null ? null : geometryList.copyGeometryList();
        if (geometryList == null) {
            return null;
        }

        int numGeom = geometryList.numGeometries();
        if (numGeom < 1) {
            return null;
        }

        // Only the last entry is written; with five geometries, index 4 is used.
        QEProjectGeometry geometry = geometryList.getGeometry(numGeom - 1);
        if (geometry == null) {
            return null;
        }

        if (!this.writeGeometry(file, geometry)) {
            return null;
        }

        // The reply is the flag then the path, e.g. "1 <path>" when converged and "0 <path>"
        // otherwise.
        int iConv = geometryList.isConverged() ? 1 : 0;
        return new StringBuilder().append(iConv).append(" ").append(path).toString();
    }

    /**
     * Returns true only after the whole file is written; a null argument, an unusable cell, zero
     * atoms or an IOException gives false.
     */
    private boolean writeGeometry(File file, QEProjectGeometry geometry) {
        if (file == null) {
            return false;
        }

        if (geometry == null) {
            return false;
        }

        double[][] lattice =  geometry.getCell();
        if (!Matrix3D.isAvailable(lattice)) {
            return false;
        }

        int numAtoms = geometry.numAtoms();
        if (numAtoms < 1) {
            return false;
        }

        PrintWriter writer = null;
        try {
            // FileWriter replaces any existing content, and the finally block closes the writer
            // whether writing succeeded or threw.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            // The first three lines are the cell rows, each as three space-separated numbers.
            writer.println(new StringBuilder()
                    .append(lattice[0][0]).append(" ").append(lattice[0][1]).append(" ").append(lattice[0][2])
                    .toString());
            writer.println(new StringBuilder()
                    .append(lattice[1][0]).append(" ").append(lattice[1][1]).append(" ").append(lattice[1][2])
                    .toString());
            writer.println(new StringBuilder()
                    .append(lattice[2][0]).append(" ").append(lattice[2][1]).append(" ").append(lattice[2][2])
                    .toString());
            // The count uses the same trimmed, non-empty name test as the loop below, so it equals
            // the number of atom lines that follow; names "Si", null and " " give 1.
            writer.println(IntStream.range(0, numAtoms)
                    .filter(i -> geometry.getName(i) != null && !geometry.getName(i).trim().isEmpty()).count());

            for (int i = 0; i < numAtoms; i++) {
                String name = geometry.getName(i);
                name = name == null ? null : name.trim();

                if (name == null || name.isEmpty()) {
                    continue;
                }

                double x = geometry.getX(i);
                double y = geometry.getY(i);
                double z = geometry.getZ(i);

                // Each atom line is the trimmed name followed by x, y and z, e.g. "Si 0.0 1.5
                // 2.25".
                writer.print(name);
                writer.print(new StringBuilder().append(" ").append(x).toString());
                writer.print(new StringBuilder().append(" ").append(y).toString());
                writer.print(new StringBuilder().append(" ").append(z).toString());
                writer.println();
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
