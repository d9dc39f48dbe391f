/*
 * Graph viewer for the DFT-minus-NNP energy: the constructor builds a
 * HMCFXPerDftErrEngViewerController and hands it to NLFXGraphViewer, the only possible source of
 * the declared IOException.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.slhmc.HMCProjectProperty;

import java.io.IOException;

public final class HMCFXPerDftErrEngViewer extends NLFXGraphViewer<HMCFXPerDftErrEngViewerController> {

    protected HMCFXPerDftErrEngViewer(NLFXProjectController projectController, HMCProjectProperty projectProperty)
            throws IOException {
        super(new HMCFXPerDftErrEngViewerController(projectController, projectProperty));
    }
}
