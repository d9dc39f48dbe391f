/*
 * Builds an NNPFXTestedViewerController from the project, file extension, display name and unit,
 * so one viewer class serves every tested quantity.
 */
package jalvazo.app.project.viewer.result.nnp.graph.tested;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.nnp.NNPProject;

import java.io.IOException;

public final class NNPFXTestedViewer extends NLFXGraphViewer<NNPFXTestedViewerController> {

    public NNPFXTestedViewer(NLFXProjectController projectController, NNPProject project, String ext, String name,
            String unit) throws IOException {
        super(new NNPFXTestedViewerController(projectController, project, ext, name, unit));
    }
}
