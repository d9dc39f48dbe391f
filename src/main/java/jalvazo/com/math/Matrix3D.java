/*
 * Static helpers only; zero gives a fresh all-0.0 array on each call, so callers may fill it
 * freely.
 */
package jalvazo.com.math;

// 3x3 matrices as double[3][3].
public final class Matrix3D {

    private Matrix3D() {
    }

    public static double[][] zero() {
        return new double[3][3];
    }

    // a 3x3 matrix whose elements are all finite numbers.
    public static boolean isAvailable(double[][] matrix) {
        if (matrix == null || matrix.length < 3) {
            return false;
        }
        // only the first three rows and columns are checked; longer arrays still pass.
        for (int i = 0; i < 3; i++) {
            if (matrix[i] == null || matrix[i].length < 3) {
                return false;
            }
            for (int j = 0; j < 3; j++) {
                if (!Double.isFinite(matrix[i][j])) {
                    return false;
                }
            }
        }
        return true;
    }
}
