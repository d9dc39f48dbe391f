/*
 * Specializes the shared RMSE viewer controller for charges: it picks the trained and tested
 * charge RMSE lists from the project property, each null when the property is null, and labels the
 * quantity "Charge" with unit e for the base class to use.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectRMSEs;

public final class NNPFXRmseChargeViewerController extends NNPFXRmseViewerController {

    protected NNPFXRmseChargeViewerController(NLFXProjectController projectController,
            NNPProjectProperty projectProperty) {
        super(projectController, projectProperty);
    }

    @Override
    protected NNPProjectRMSEs getProjectTrainedRMSEs(NNPProjectProperty projectProperty) {
        return projectProperty == null ? null : projectProperty.getRmseCharges();
    }

    @Override
    protected NNPProjectRMSEs getProjectTestedRMSEs(NNPProjectProperty projectProperty) {
        return projectProperty == null ? null : projectProperty.getRmseTestedCharges();
    }

    @Override
    protected String getName() {
        return "Charge";
    }

    @Override
    protected String getUnit() {
        return "e";
    }

}
