/*
 * Action on project and input run just before a step's job.
 */
package jalvazo.run.nnp;

import jalvazo.input.nnp.NNPInput;
import jalvazo.project.nnp.NNPProject;

@FunctionalInterface
public interface NNPPreOperation {

    public void operate(NNPProject project, NNPInput input);
}
