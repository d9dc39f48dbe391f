/*
 * Graph viewer for energy RMSE; it only wraps a new NNPFXRmseEnergyViewerController over the given
 * controller and property, and the base viewer handles display.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.nnp.NNPProjectProperty;

import java.io.IOException;

public final class NNPFXRmseEnergyViewer extends NLFXGraphViewer<NNPFXRmseEnergyViewerController> {

    protected NNPFXRmseEnergyViewer(NLFXProjectController projectController, NNPProjectProperty projectProperty)
            throws IOException {
        super(new NNPFXRmseEnergyViewerController(projectController, projectProperty));
    }

}
