/*
 * Graph viewer for SCF energy differences. Its only work is to build a
 * TB3FXScfEDiffViewerController from the given controller and property and pass it to the
 * NLFXGraphViewer base, which may throw IOException.
 */
package jalvazo.app.project.viewer.result.tb3.graph.scf;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.tb3.TB3ProjectProperty;

import java.io.IOException;

public final class TB3FXScfEDiffViewer extends NLFXGraphViewer<TB3FXScfEDiffViewerController> {

    public TB3FXScfEDiffViewer(NLFXProjectController projectController, TB3ProjectProperty projectProperty)
            throws IOException {
        super(new TB3FXScfEDiffViewerController(projectController, projectProperty));
    }

}
