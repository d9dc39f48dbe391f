/*
 * Tells from the input whether one step should run.
 */
package jalvazo.run.nnp;

import jalvazo.input.nnp.NNPInput;

@FunctionalInterface
public interface NNPRunningCondition {

    public boolean toRun(NNPInput input);
}
