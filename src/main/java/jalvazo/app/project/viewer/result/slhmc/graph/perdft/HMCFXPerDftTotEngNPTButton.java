/*
 * Offers a result button that plots, for each DFT entry of an NPT hybrid Monte Carlo run, the
 * total energy plus PV. An anonymous per-DFT controller gets its label, series name and
 * getTotalNPT as the value.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.slhmc.HMCProject;

// the enthalpy (DFT, kinetic and PV) of each trial of NPT
public final class HMCFXPerDftTotEngNPTButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerDftTotEngNPTButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Returns null, and so no wrapper, unless the run info marks the run as NPT. A null
        // project also gives null, but a non-null project needs a non-null property and run info,
        // because neither is checked.
        if (project == null || !project.getProperty().getRuninfo().isHmcAsNPT()) {
            return null;
        }
        return getWrapper(projectController, project, project.getPerDftFileName(), ".nanolabo.graph.perdft.enth",
                projectProperty -> new HMCFXPerDftTotEngNPTButton(projectController, projectProperty));
    }

    private HMCFXPerDftTotEngNPTButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // Same shape as the NVT total-energy button, except for the ".tot+PV" subtitle string and
        // the getTotalNPT getter. false keeps one series, so seriesFlag is ignored.
        super(projectController, projectProperty, "HMC", ".tot+PV", "derive(limegreen, -20.0%)", "snow",
                property -> new HMCFXPerDftViewerController(projectController, property, false) {
                    @Override
                    protected String getGraphLabel() {
                        return "Total energy + PV / eV";
                    }

                    @Override
                    protected String getSeriesName(boolean seriesFlag) {
                        return "Total energy + PV";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
                        return data.getTotalNPT(iStep);
                    }
                });
    }
}
