/*
 * Offers a result button that plots the density recorded before each training, only for NPT runs.
 * An anonymous per-training controller gets its label, series name and getDensity as the value.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;
import jalvazo.project.slhmc.HMCProject;

// the density before each training, with NPT
public final class HMCFXPerTrainDensityButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerTrainDensityButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Returns null, so no wrapper, when the project is null or the run info does not mark the
        // run as NPT. A non-null project's property and run info are assumed present.
        if (project == null || !project.getProperty().getRuninfo().isHmcAsNPT()) {
            return null;
        }
        return getWrapper(projectController, project, project.getPerTrainFileName(), ".nanolabo.graph.pertrain.density",
                projectProperty -> new HMCFXPerTrainDensityButton(projectController, projectProperty));
    }

    private HMCFXPerTrainDensityButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // The subtitle string is empty, unlike the other per-training buttons, and the colors are
        // the same maroon and ivory JavaFX CSS names. The value comes straight from getDensity for
        // each step index.
        super(projectController, projectProperty, "Density", "", "maroon", "ivory",
                property -> new HMCFXPerTrainViewerController(projectController, property) {
                    @Override
                    protected String getGraphLabel() {
                        return "Density / (g/cm^3)";
                    }

                    @Override
                    protected String getSeriesName() {
                        return "Density";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerTrainData data, int iStep) {
                        return data.getDensity(iStep);
                    }
                });
    }
}
