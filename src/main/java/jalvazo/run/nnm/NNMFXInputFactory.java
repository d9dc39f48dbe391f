/*
 * Supplies the input for an NNM run: the project's own input object, or null when there is no
 * project.
 */
package jalvazo.run.nnm;

import jalvazo.input.nnm.NNMInput;
import jalvazo.project.nnm.NNMProject;
import jalvazo.run.FXInputFactory;

public final class NNMFXInputFactory extends FXInputFactory<NNMProject, NNMInput> {

    @Override
    protected NNMInput createInput(NNMProject project) {
        if (project == null) {
            return null;
        }

        return project.getInput();
    }
}
