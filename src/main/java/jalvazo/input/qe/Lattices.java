/*
 * Builds the lattice vectors of pw.x's ibrav codes from celldm values and converts between
 * fractional and Cartesian coordinates. latgen returns rows in units of celldm(1), which its
 * caller scales to a length. toFractional inverts toCartesian through determinants, so the two
 * share one convention: each row of the lattice array is one lattice vector.
 */
package jalvazo.input.qe;

import java.io.IOException;

// lattice vectors of pw.x's ibrav (in units of celldm(1)) and coordinate conversions
final class Lattices {

    private Lattices() {
    }

    /**
     * Each of the three rows is cloned, so the result shares no row array with the input; exactly
     * three rows are expected.
     */
    static double[][] copy(double[][] lattice) {
        return new double[][] { lattice[0].clone(), lattice[1].clone(), lattice[2].clone() };
    }

    /**
     * Cofactor expansion along the first row; with lattice vectors as rows, its absolute value is
     * the cell volume, and it is zero for coplanar vectors.
     */
    static double determinant(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /**
     * Each Cartesian component j is the fractional weights times component j of the three vectors;
     * for a cube of side 2, frac (0.5, 0.5, 0) gives (1, 1, 0).
     */
    static double[] toCartesian(double[][] lattice, double[] frac) {
        double[] cart = new double[3];
        for (int j = 0; j < 3; j++) {
            cart[j] = frac[0] * lattice[0][j] + frac[1] * lattice[1][j] + frac[2] * lattice[2][j];
        }
        return cart;
    }

    // Cramer's rule: cart = sum_i frac[i] * lattice[i]
    static double[] toFractional(double[][] lattice, double[] cart) {
        // With a zero determinant, Java's double division gives infinite or NaN components rather
        // than an exception.
        double det = determinant(lattice);
        double[] frac = new double[3];
        for (int i = 0; i < 3; i++) {
            // A fresh copy on each pass means only row i is replaced by cart; for the cube of side
            // 2 and cart (1, 1, 0), row 0 replaced gives 4, and 4 / 8 = 0.5.
            double[][] m = copy(lattice);
            m[i] = cart.clone();
            frac[i] = determinant(m) / det;
        }
        return frac;
    }

    // celldm[1..6] as pw.x reads them: b/a, c/a and cosines
    static double[][] latgen(int ibrav, double[] celldm) throws IOException {
        // Index 0 is not read; indexes 2 and 3 are b/a and c/a, so b and c are ratios to
        // celldm(1).
        double b = celldm[2];
        double c = celldm[3];
        double cos = celldm[4];
        // The clamp keeps the square root from giving NaN when rounding puts |cos| slightly above
        // 1.
        double sin = Math.sqrt(Math.max(0.0, 1.0 - cos * cos));
        switch (ibrav) {
        case 1:
            return new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
        case 2:
            return new double[][] { { -0.5, 0, 0.5 }, { 0, 0.5, 0.5 }, { -0.5, 0.5, 0 } };
        case 3:
            return new double[][] { { 0.5, 0.5, 0.5 }, { -0.5, 0.5, 0.5 }, { -0.5, -0.5, 0.5 } };
        case -3:
            return new double[][] { { -0.5, 0.5, 0.5 }, { 0.5, -0.5, 0.5 }, { 0.5, 0.5, -0.5 } };
        case 4:
            return new double[][] { { 1, 0, 0 }, { -0.5, Math.sqrt(3.0) / 2.0, 0 }, { 0, 0, c } };
        case 5:
            // tx² + ty² + tz² = (1 - cos)/2 + (1 - cos)/6 + (1 + 2 cos)/3 = 1, so all three
            // vectors have unit length, and cos is the cosine between each pair.
            double tx = Math.sqrt((1.0 - cos) / 2.0);
            double ty = Math.sqrt((1.0 - cos) / 6.0);
            double tz = Math.sqrt((1.0 + 2.0 * cos) / 3.0);
            return new double[][] { { tx, -ty, tz }, { 0, 2.0 * ty, tz }, { -tx, -ty, tz } };
        case 6:
            return new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, c } };
        case 7:
            return new double[][] { { 0.5, -0.5, c / 2 }, { 0.5, 0.5, c / 2 }, { -0.5, -0.5, c / 2 } };
        case 8:
            return new double[][] { { 1, 0, 0 }, { 0, b, 0 }, { 0, 0, c } };
        case 9:
            return new double[][] { { 0.5, b / 2, 0 }, { -0.5, b / 2, 0 }, { 0, 0, c } };
        case -9:
            return new double[][] { { 0.5, -b / 2, 0 }, { 0.5, b / 2, 0 }, { 0, 0, c } };
        case 10:
            return new double[][] { { 0.5, 0, c / 2 }, { 0.5, b / 2, 0 }, { 0, b / 2, c / 2 } };
        case 11:
            return new double[][] { { 0.5, b / 2, c / 2 }, { -0.5, b / 2, c / 2 }, { -0.5, -b / 2, c / 2 } };
        case 12:
            return new double[][] { { 1, 0, 0 }, { b * cos, b * sin, 0 }, { 0, 0, c } };
        case 14:
            double cosA = celldm[4];
            double cosB = celldm[5];
            double cosG = celldm[6];
            double sinG = Math.sqrt(Math.max(0.0, 1.0 - cosG * cosG));
            // v3 is the volume factor of the three cosines, clamped at zero against rounding; the
            // third vector's components follow from its angles to the first two.
            double v3 = Math.sqrt(Math.max(0.0, 1.0 + 2.0 * cosA * cosB * cosG - cosA * cosA - cosB * cosB - cosG * cosG));
            return new double[][] { { 1, 0, 0 }, { b * cosG, b * sinG, 0 },
                    { c * cosB, c * (cosA - cosB * cosG) / sinG, c * v3 / sinG } };
        // Codes without a case, including 0 and 13, land here; readLattice calls latgen only when
        // ibrav is not 0.
        default:
            throw new IOException("ibrav = " + ibrav + " is not supported; use ibrav = 0 and CELL_PARAMETERS");
        }
    }
}
