/*
 * Graph viewer for per-DFT kinetic energy: the constructor builds a
 * HMCFXPerDftKinEngViewerController and hands it to NLFXGraphViewer, the only possible source of
 * the declared IOException.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.slhmc.HMCProjectProperty;

import java.io.IOException;

public final class HMCFXPerDftKinEngViewer extends NLFXGraphViewer<HMCFXPerDftKinEngViewerController> {

    protected HMCFXPerDftKinEngViewer(NLFXProjectController projectController, HMCProjectProperty projectProperty)
            throws IOException {
        super(new HMCFXPerDftKinEngViewerController(projectController, projectProperty));
    }
}
