/*
 * Specializes the shared RMSE viewer controller for energies: it picks the trained and tested
 * energy RMSE lists from the project property, each null when the property is null, and labels the
 * quantity "Energy" with unit eV/atom for the base class to use.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectRMSEs;

public final class NNPFXRmseEnergyViewerController extends NNPFXRmseViewerController {

    protected NNPFXRmseEnergyViewerController(NLFXProjectController projectController,
            NNPProjectProperty projectProperty) {
        super(projectController, projectProperty);
    }

    @Override
    protected NNPProjectRMSEs getProjectTrainedRMSEs(NNPProjectProperty projectProperty) {
        return projectProperty == null ? null : projectProperty.getRmseEnergies();
    }

    @Override
    protected NNPProjectRMSEs getProjectTestedRMSEs(NNPProjectProperty projectProperty) {
        return projectProperty == null ? null : projectProperty.getRmseTestedEnergies();
    }

    @Override
    protected String getName() {
        return "Energy";
    }

    @Override
    protected String getUnit() {
        return "eV/atom";
    }

}
