/*
 * Offers a result button that plots the temperature recorded for each DFT entry of the hybrid
 * Monte Carlo run. It does this by filling the label, series-name and value hooks of an anonymous
 * per-DFT controller.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.slhmc.HMCProject;

// the temperature after the NNP-MD of each trial
public final class HMCFXPerDftTempButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerDftTempButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Passes the project's per-DFT file name, this plot's key string and a factory for the
        // button to the inherited getWrapper. There is no run-type check here, and the project is
        // dereferenced without a null check.
        return getWrapper(projectController, project, project.getPerDftFileName(), ".nanolabo.graph.perdft.temp",
                projectProperty -> new HMCFXPerDftTempButton(projectController, projectProperty));
    }

    private HMCFXPerDftTempButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // The color strings are JavaFX CSS, and derive(limegreen, -20.0%) is limegreen darkened by
        // 20 percent. false keeps a single series, so seriesFlag goes unused in the hooks below.
        super(projectController, projectProperty, "HMC", ".temp", "derive(limegreen, -20.0%)", "snow",
                property -> new HMCFXPerDftViewerController(projectController, property, false) {
                    @Override
                    protected String getGraphLabel() {
                        return "Temperature / K";
                    }

                    @Override
                    protected String getSeriesName(boolean seriesFlag) {
                        return "Temperature";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
                        return data.getTemperature(iStep);
                    }
                });
    }
}
