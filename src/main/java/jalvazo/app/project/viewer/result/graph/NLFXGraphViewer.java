/*
 * a result viewer whose node is the StackPane built by its graph controller, so the chart and the
 * notes stacked on it show as one node.
 */
package jalvazo.app.project.viewer.result.graph;

import jalvazo.app.project.viewer.result.NLFXResultViewer;

import java.io.IOException;

import javafx.scene.Node;

// a graph of a result, drawn by its controller
public abstract class NLFXGraphViewer<C extends NLFXGraphViewerController> extends NLFXResultViewer<C> {

    protected NLFXGraphViewer(C controller) throws IOException {
        super(controller);
    }

    @Override
    public Node getNode() {
        return this.getController().getNode();
    }
}
