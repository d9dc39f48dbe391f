/*
 * Supplies the kinetic-energy graph's axis label in eV, one series name and each step's value,
 * passing false to the base HMCFXPerDftViewerController constructor.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;

public final class HMCFXPerDftKinEngViewerController extends HMCFXPerDftViewerController {

    protected HMCFXPerDftKinEngViewerController(NLFXProjectController projectController,
            HMCProjectProperty projectProperty) {
        super(projectController, projectProperty, false);
    }

    @Override
    protected String getGraphLabel() {
        return "Kinetic energy / eV";
    }

    @Override
    protected String getSeriesName(boolean seriesFlag) {
        return "Kinetic energy";
    }

    @Override
    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
        return data == null ? 0.0 : data.getKinetic(iStep);
    }
}
