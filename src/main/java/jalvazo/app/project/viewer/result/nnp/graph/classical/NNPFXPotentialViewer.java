/*
 * Graph viewer for the LJ-like potential; it only wraps a new NNPFXPotentialViewerController built
 * from the project controller and property and leaves display to the base class.
 */
package jalvazo.app.project.viewer.result.nnp.graph.classical;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.nnp.NNPProjectProperty;

import java.io.IOException;

public final class NNPFXPotentialViewer extends NLFXGraphViewer<NNPFXPotentialViewerController> {

    public NNPFXPotentialViewer(NLFXProjectController projectController, NNPProjectProperty projectProperty)
            throws IOException {
        super(new NNPFXPotentialViewerController(projectController, projectProperty));
    }

}
