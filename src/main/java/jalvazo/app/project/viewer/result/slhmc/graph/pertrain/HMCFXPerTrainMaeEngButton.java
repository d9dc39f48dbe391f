/*
 * Offers a result button that plots the mean absolute error of the energy recorded before each
 * training. It fills the label, series-name and value hooks of an anonymous per-training
 * controller.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;
import jalvazo.project.slhmc.HMCProject;

// the mean absolute error of the NNP energy before each training
public final class HMCFXPerTrainMaeEngButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerTrainMaeEngButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Gives getWrapper the per-training file name, this plot's key string and a factory for
        // the button. There is no NPT check, and the project is dereferenced directly, so it must
        // be non-null.
        return getWrapper(projectController, project, project.getPerTrainFileName(), ".nanolabo.graph.pertrain.emae",
                projectProperty -> new HMCFXPerTrainMaeEngButton(projectController, projectProperty));
    }

    private HMCFXPerTrainMaeEngButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // Uses the maroon and ivory JavaFX CSS colors shared by the per-training buttons. The axis
        // label carries the unit meV/atom, while the series name omits it.
        super(projectController, projectProperty, "MAE", ".energy", "maroon", "ivory",
                property -> new HMCFXPerTrainViewerController(projectController, property) {
                    @Override
                    protected String getGraphLabel() {
                        return "MAE of energy / (meV/atom)";
                    }

                    @Override
                    protected String getSeriesName() {
                        return "MAE of energy";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerTrainData data, int iStep) {
                        return data.getMaeEnergy(iStep);
                    }
                });
    }
}
