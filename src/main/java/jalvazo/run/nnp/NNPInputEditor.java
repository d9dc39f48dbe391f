/*
 * Returns the input to write for one step, given the original.
 */
package jalvazo.run.nnp;

import jalvazo.input.nnp.NNPInput;

@FunctionalInterface
public interface NNPInputEditor {

    public NNPInput editInput(NNPInput input);
}
