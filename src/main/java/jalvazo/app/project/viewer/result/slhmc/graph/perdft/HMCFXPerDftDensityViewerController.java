/*
 * Supplies the density graph's axis label, one series name and each step's value, passing false to
 * the base HMCFXPerDftViewerController constructor.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;

public final class HMCFXPerDftDensityViewerController extends HMCFXPerDftViewerController {

    protected HMCFXPerDftDensityViewerController(NLFXProjectController projectController,
            HMCProjectProperty projectProperty) {
        super(projectController, projectProperty, false);
    }

    @Override
    protected String getGraphLabel() {
        return "Density / (g/cm^3)";
    }

    @Override
    protected String getSeriesName(boolean seriesFlag) {
        return "Density";
    }

    @Override
    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
        return data == null ? 0.0 : data.getDensity(iStep);
    }
}
