/*
 * Offers a result button that plots the cell volume for each DFT entry of an NPT hybrid Monte
 * Carlo run. It fills an anonymous per-DFT controller with a label, a series name and getVolume.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.slhmc.HMCProject;

// the volume of each trial of NPT
public final class HMCFXPerDftVolumeButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerDftVolumeButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Gives null unless the run info says NPT, so NVT runs get no volume plot. A null project
        // also gives null, but a project's property and run info are used unchecked.
        if (project == null || !project.getProperty().getRuninfo().isHmcAsNPT()) {
            return null;
        }
        return getWrapper(projectController, project, project.getPerDftFileName(), ".nanolabo.graph.perdft.volume",
                projectProperty -> new HMCFXPerDftVolumeButton(projectController, projectProperty));
    }

    private HMCFXPerDftVolumeButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // Passes the per-DFT file name and this plot's key to getWrapper, then reuses the green
        // JavaFX CSS colors of the other per-DFT buttons. false keeps one series, so seriesFlag is
        // unused.
        super(projectController, projectProperty, "HMC", ".vol", "derive(limegreen, -20.0%)", "snow",
                property -> new HMCFXPerDftViewerController(projectController, property, false) {
                    @Override
                    protected String getGraphLabel() {
                        return "Volume / Angstrom^3";
                    }

                    @Override
                    protected String getSeriesName(boolean seriesFlag) {
                        return "Volume";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
                        return data.getVolume(iStep);
                    }
                });
    }
}
