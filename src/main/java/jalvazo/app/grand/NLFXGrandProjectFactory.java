/*
 * Builds the on-screen component that matches a grand project model and gives it the main
 * controller held by the factory. Only NMDProject has a match, NMDFXProject. A null or any other
 * project type returns null, so callers must check the result.
 */
package jalvazo.app.grand;

import jalvazo.app.NLFXMainController;
import jalvazo.app.grand.neuralmd.NMDFXProject;
import jalvazo.project.grand.GrandProject;
import jalvazo.project.grand.neuralmd.NMDProject;

import java.io.IOException;

public final class NLFXGrandProjectFactory {

    private NLFXMainController mainController;

    public NLFXGrandProjectFactory(NLFXMainController mainController) {
        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;
    }

    public NLFXGrandProject<?, ?> generate(GrandProject project) throws IOException {
        if (project == null) {
            return null;

        } else if (project instanceof NMDProject) {
            return new NMDFXProject(this.mainController, (NMDProject) project);

        } else {
            return null;
        }
    }

} // end NLFXGrandProjectFactory
