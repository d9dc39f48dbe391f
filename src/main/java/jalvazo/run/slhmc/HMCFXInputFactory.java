/*
 * Gives the SLHMC input of an HMC project through FXInputFactory; the input is null when the
 * project is null.
 */
package jalvazo.run.slhmc;

import jalvazo.input.slhmc.HMCInput;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.FXInputFactory;

public final class HMCFXInputFactory extends FXInputFactory<HMCProject, HMCInput> {

    @Override
    protected HMCInput createInput(HMCProject project) {
        return project == null ? null : project.getInput();
    }
}
