/*
 * Pairs a result file with the NNP running type its log belongs to, so the wrappers can be sorted
 * by the FiloideWrapper ordering while each keeps its type; the one-argument constructor leaves
 * the type null.
 */
package jalvazo.app.project.viewer.result.nnp;

import jalvazo.app.project.viewer.result.FiloideWrapper;
import jalvazo.com.filoide.Filoide;
import jalvazo.run.nnp.type.NNPRunningType;

public final class NNPFiloideWrapper extends FiloideWrapper {

    private NNPRunningType nnpType;

    protected NNPFiloideWrapper(Filoide filoide) {
        this(filoide, null);
    }

    protected NNPFiloideWrapper(Filoide filoide, NNPRunningType nnpType) {
        super(filoide);
        this.nnpType = nnpType;
    }

    protected NNPRunningType getNNPType() {
        return this.nnpType;
    }
}
