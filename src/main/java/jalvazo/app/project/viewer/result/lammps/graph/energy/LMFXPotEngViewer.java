/*
 * Potential-energy graph viewer that passes a new LMFXPotEngViewerController, built from the
 * project controller and property, to the shared thermo viewer base, whose constructor may throw
 * IOException.
 */
package jalvazo.app.project.viewer.result.lammps.graph.energy;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.lammps.graph.LMFXThermoViewer;
import jalvazo.project.property.lammps.LMProjectProperty;

import java.io.IOException;

public class LMFXPotEngViewer extends LMFXThermoViewer<LMFXPotEngViewerController> {

    public LMFXPotEngViewer(NLFXProjectController projectController, LMProjectProperty projectProperty)
            throws IOException {
        super(new LMFXPotEngViewerController(projectController, projectProperty));
    }
}
