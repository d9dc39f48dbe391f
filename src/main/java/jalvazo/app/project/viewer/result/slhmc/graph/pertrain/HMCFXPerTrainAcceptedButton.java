/*
 * Offers a result button that plots the accepted ratio recorded before each training. It does this
 * through an anonymous per-training controller whose label, series name and value hooks are filled
 * here.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;
import jalvazo.project.slhmc.HMCProject;

// the ratio of the accepted trials before each training
public final class HMCFXPerTrainAcceptedButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerTrainAcceptedButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Uses the project's per-training file name and this plot's key, and has no run-type
        // check, unlike the density button. The project must not be null, since
        // getPerTrainFileName is called on it directly.
        return getWrapper(projectController, project, project.getPerTrainFileName(), ".nanolabo.graph.pertrain.accepted",
                projectProperty -> new HMCFXPerTrainAcceptedButton(projectController, projectProperty));
    }

    private HMCFXPerTrainAcceptedButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // maroon and ivory are plain JavaFX CSS color names used by the four per-training buttons.
        // These hooks take no seriesFlag, unlike the per-DFT and FPMD ones.
        super(projectController, projectProperty, "Accept", ".ratio", "maroon", "ivory",
                property -> new HMCFXPerTrainViewerController(projectController, property) {
                    @Override
                    protected String getGraphLabel() {
                        return "Accepted ratio";
                    }

                    @Override
                    protected String getSeriesName() {
                        return "Accepted ratio";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerTrainData data, int iStep) {
                        return data.getAccepted(iStep);
                    }
                });
    }
}
