/*
 * Offers a result button that plots the total energy for each DFT entry of the hybrid Monte Carlo
 * run, whatever the ensemble. An anonymous per-DFT controller is filled with a label, series name
 * and getTotalNVT.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.slhmc.HMCProject;

// the total energy (DFT and kinetic) of each trial
public final class HMCFXPerDftTotEngNVTButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerDftTotEngNVTButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Has no NPT check, unlike the enthalpy and volume buttons. It passes the per-DFT file
        // name, this plot's key and a factory for the button to getWrapper, and the project must
        // be non-null.
        return getWrapper(projectController, project, project.getPerDftFileName(), ".nanolabo.graph.perdft.etot",
                projectProperty -> new HMCFXPerDftTotEngNVTButton(projectController, projectProperty));
    }

    private HMCFXPerDftTotEngNVTButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // derive(limegreen, -20.0%) is JavaFX CSS for limegreen darkened by 20 percent. The false
        // argument gives a single series, so seriesFlag in getSeriesValue has no effect.
        super(projectController, projectProperty, "HMC", ".tot", "derive(limegreen, -20.0%)", "snow",
                property -> new HMCFXPerDftViewerController(projectController, property, false) {
                    @Override
                    protected String getGraphLabel() {
                        return "Total energy / eV";
                    }

                    @Override
                    protected String getSeriesName(boolean seriesFlag) {
                        return "Total energy";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
                        return data.getTotalNVT(iStep);
                    }
                });
    }
}
