package jalvazo.app.project.editor.result;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultViewer;

import javafx.scene.Node;

// the pane at the right of a result viewer, to change how the result is shown or to export it
public abstract class NLFXResultEditor<V extends NLFXResultViewer<?>> {

    protected NLFXProjectController projectController;

    protected V resultViewer;

    protected NLFXResultEditor(NLFXProjectController projectController, V resultViewer) {
        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        if (resultViewer == null) {
            throw new IllegalArgumentException("resultViewer is null.");
        }

        this.projectController = projectController;
        this.resultViewer = resultViewer;
    }

    public abstract Node getNode();
}
