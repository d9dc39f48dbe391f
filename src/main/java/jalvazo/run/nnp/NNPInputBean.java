/*
 * Holds the NNPInput and NNPBehler for one run; both are set only in the constructor, and null is
 * accepted for either.
 */
package jalvazo.run.nnp;

import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;

public final class NNPInputBean {

    private NNPInput input;
    private NNPBehler behler;

    public NNPInputBean(NNPInput input, NNPBehler behler) {
        super();

        this.input  = input;
        this.behler = behler;
    }

    public NNPInput getInput() {
        return this.input;
    }

    public NNPBehler getBehler() {
        return this.behler;
    }
}
