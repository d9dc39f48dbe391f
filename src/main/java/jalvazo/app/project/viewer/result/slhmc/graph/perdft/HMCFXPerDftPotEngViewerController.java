/*
 * Supplies the potential-energy graph's label in eV and passes true to the base constructor,
 * unlike the other controllers in this package; its series methods answer differently for each
 * seriesFlag value.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;

public final class HMCFXPerDftPotEngViewerController extends HMCFXPerDftViewerController {

    protected HMCFXPerDftPotEngViewerController(NLFXProjectController projectController,
            HMCProjectProperty projectProperty) {
        super(projectController, projectProperty, true);
    }

    @Override
    protected String getGraphLabel() {
        return "Potential energy / eV";
    }

    @Override
    protected String getSeriesName(boolean seriesFlag) {
        return seriesFlag ? "DFT" : "NNP";
    }

    @Override
    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
        return data == null ? 0.0 : (seriesFlag ? data.getDftEnergy(iStep) : data.getNnpEnergy(iStep));
    }
}
