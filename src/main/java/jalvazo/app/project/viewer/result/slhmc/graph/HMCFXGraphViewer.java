/*
 * Wraps any HMCFXGraphViewerController in a graph viewer; the controller's subclass decides what
 * is plotted.
 */
package jalvazo.app.project.viewer.result.slhmc.graph;

import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;

import java.io.IOException;

public final class HMCFXGraphViewer extends NLFXGraphViewer<HMCFXGraphViewerController<?, ?>> {

    public HMCFXGraphViewer(HMCFXGraphViewerController<?, ?> controller) throws IOException {
        super(controller);
    }
}
