/*
 * Graph viewer for charge RMSE; it only wraps a new NNPFXRmseChargeViewerController over the given
 * controller and property, and the base viewer handles display.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.nnp.NNPProjectProperty;

import java.io.IOException;

public final class NNPFXRmseChargeViewer extends NLFXGraphViewer<NNPFXRmseChargeViewerController> {

    protected NNPFXRmseChargeViewer(NLFXProjectController projectController, NNPProjectProperty projectProperty)
            throws IOException {
        super(new NNPFXRmseChargeViewerController(projectController, projectProperty));
    }

}
