package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;

import java.io.IOException;

// a graph of a ThreeBodyTB relaxation: energy, force, stress or lattice, drawn by its controller
public final class TB3FXOptViewer extends NLFXGraphViewer<NLFXGraphViewerController> {

    public TB3FXOptViewer(NLFXGraphViewerController controller) throws IOException {
        super(controller);
    }
}
