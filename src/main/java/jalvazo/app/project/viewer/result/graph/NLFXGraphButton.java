/*
 * a result button for graphs: a subclass builds the graph viewer, and this class gives that
 * viewer's controller the property file set on the button. The editor is always an NLFXGraphEditor
 * built on that same viewer, so edits reach the controller that owns the file.
 */
package jalvazo.app.project.viewer.result.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.graph.NLFXGraphEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;

import java.io.File;
import java.io.IOException;

// a button showing a graph, whose settings are kept in the property file
public abstract class NLFXGraphButton<V extends NLFXGraphViewer<?>> extends NLFXResultButton<V, NLFXGraphEditor> {

    private File propertyFile;

    protected NLFXGraphButton(NLFXProjectController projectController, String title, String subtitle) {
        super(projectController, title, subtitle);

        this.propertyFile = null;
    }

    public void setPropertyFile(File propertyFile) {
        this.propertyFile = propertyFile;
    }

    protected abstract V createGraphViewer() throws IOException;

    @Override
    protected final V createResultViewer() throws IOException {
        // if setPropertyFile was never called, the controller gets null; it then neither reads
        // saved settings nor writes them.
        V graphViewer = this.createGraphViewer();
        if (graphViewer != null) {
            graphViewer.getController().setPropertyFile(this.propertyFile);
        }

        return graphViewer;
    }

    @Override
    protected final NLFXGraphEditor createResultEditor(V resultViewer) throws IOException {
        // without a viewer there is nothing to edit, so no editor is made.
        if (resultViewer == null || this.projectController == null) {
            return null;
        }

        return new NLFXGraphEditor(this.projectController, resultViewer);
    }
}
