/*
 * Makes the lines of Behler symmetry functions, taking each element in turn as centre. For each
 * centre it writes numRadial radial lines for each neighbour element, then numAngular angular
 * lines for each unordered pair of neighbour elements. With n elements that is n*numRadial +
 * n(n+1)/2*numAngular lines per centre. All lines are built in the constructor, and toString puts
 * two header comments in front of them.
 */
package jalvazo.input.nnp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// the symmetry functions of Behler that sannp describes atoms with:
// "radial A B eta Rs Rc" (G2 of centre A by neighbours B), "angular A B C eta lambda zeta Rc" (G4 by pairs B, C)
public final class NNPBehler {

    private static final double ETA_ANGULAR = 0.01;

    private List<String> lines;

    public NNPBehler(List<String> elements, double rcut, int numRadial, int numAngular) {
        if (elements == null) {
            throw new IllegalArgumentException("elements is null.");
        }

        this.lines = new ArrayList<>();
        for (String center : elements) {
            for (String neighbor : elements) {
                for (int k = 0; k < numRadial; k++) {
                    // Widths spread evenly up to rcut/2, with eta = 1/(2 sigma^2): rcut 6 and
                    // numRadial 2 give sigma 1.5 and 3, so eta is 0.222222 and 0.055556, both with
                    // Rs 0.
                    double sigma = rcut * (k + 1) / (2.0 * numRadial);
                    this.lines.add(String.format(Locale.ROOT, "radial  %-3s %-3s     %10.6f %4.1f %8.4f",
                            center, neighbor, 0.5 / (sigma * sigma), 0.0, rcut));
                }
            }

            for (int j = 0; j < elements.size(); j++) {
                // l starts at j, so each pair of neighbours is used once: elements Si and O give
                // Si-Si, Si-O and O-O.
                for (int l = j; l < elements.size(); l++) {
                    for (int k = 0; k < numAngular; k++) {
                        // lambda alternates between 1 and -1, and zeta doubles every two steps, so
                        // k = 0..3 give the pairs (1,1), (-1,1), (1,2) and (-1,2).
                        this.lines.add(String.format(Locale.ROOT, "angular %-3s %-3s %-3s %10.6f %4.1f %4.1f %8.4f",
                                center, elements.get(j), elements.get(l), ETA_ANGULAR, k % 2 == 0 ? 1.0 : -1.0,
                                (double) (1 << (k / 2)), rcut));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("# radial  centre neighbour eta Rs Rc").append(System.lineSeparator());
        builder.append("# angular centre neighbour1 neighbour2 eta lambda zeta Rc").append(System.lineSeparator());
        for (String line : this.lines) {
            builder.append(line).append(System.lineSeparator());
        }
        return builder.toString();
    }
}
