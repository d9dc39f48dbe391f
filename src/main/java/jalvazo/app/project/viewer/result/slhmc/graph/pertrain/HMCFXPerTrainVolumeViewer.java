/*
 * Graph viewer for per-train volume, built around a new volume viewer controller. The constructor
 * can throw IOException from that construction.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.slhmc.HMCProjectProperty;

import java.io.IOException;

public final class HMCFXPerTrainVolumeViewer extends NLFXGraphViewer<HMCFXPerTrainVolumeViewerController> {

    protected HMCFXPerTrainVolumeViewer(NLFXProjectController projectController, HMCProjectProperty projectProperty)
            throws IOException {

        // Each viewer gets its own controller, made from the controller and property passed in.
        super(new HMCFXPerTrainVolumeViewerController(projectController, projectProperty));
    }
}
