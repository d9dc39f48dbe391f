/*
 * Shows the force RMSE graph by handing its superclass an anonymous NNPFXRmseViewerController.
 * That controller reads the trained and tested force RMSE lists from the project property and
 * labels the graph "Force" in eV/Angstrom.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectRMSEs;

import java.io.IOException;

public final class NNPFXRmseForceViewer extends NLFXGraphViewer<NNPFXRmseViewerController> {

    protected NNPFXRmseForceViewer(NLFXProjectController projectController, NNPProjectProperty projectProperty)
            throws IOException {
        super(new NNPFXRmseViewerController(projectController, projectProperty) {

            @Override
            protected NNPProjectRMSEs getProjectTrainedRMSEs(NNPProjectProperty property) {
                // A null property yields a null list, and the controller counts a null list as
                // zero RMSEs and draws no series for it.
                return property == null ? null : property.getRmseForces();
            }

            @Override
            protected NNPProjectRMSEs getProjectTestedRMSEs(NNPProjectProperty property) {
                return property == null ? null : property.getRmseTestedForces();
            }

            @Override
            protected String getName() {
                return "Force";
            }

            @Override
            protected String getUnit() {
                return "eV/Angstrom";
            }
        });
    }
}
