package jalvazo.app.project.viewer.result;

import javafx.scene.Node;

// a result shown over the atoms viewer (a graph, a movie, a log) with its controller
public abstract class NLFXResultViewer<C extends NLFXResultViewerController> {

    private C controller;

    protected NLFXResultViewer(C controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.controller = controller;
    }

    public C getController() {
        return this.controller;
    }

    public abstract Node getNode();

}
