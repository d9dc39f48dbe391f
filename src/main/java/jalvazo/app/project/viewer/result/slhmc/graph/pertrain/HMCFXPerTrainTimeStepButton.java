/*
 * Offers a result button that plots the NNP-MD time step recorded before each training. An
 * anonymous per-training controller is filled with a label, a series name and getTimeStep.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;
import jalvazo.project.slhmc.HMCProject;

// the time step of NNP-MD before each training
public final class HMCFXPerTrainTimeStepButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXPerTrainTimeStepButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Passes the per-training file name, this plot's key and a factory for the button to
        // getWrapper, without any run-type check. The project must be non-null.
        return getWrapper(projectController, project, project.getPerTrainFileName(), ".nanolabo.graph.pertrain.dt",
                projectProperty -> new HMCFXPerTrainTimeStepButton(projectController, projectProperty));
    }

    private HMCFXPerTrainTimeStepButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // Uses the same maroon and ivory JavaFX CSS colors as the other per-training buttons. The
        // value for each step index comes from getTimeStep, and the unit appears only in the axis
        // label.
        super(projectController, projectProperty, "Time", ".step", "maroon", "ivory",
                property -> new HMCFXPerTrainViewerController(projectController, property) {
                    @Override
                    protected String getGraphLabel() {
                        return "Time step / fs";
                    }

                    @Override
                    protected String getSeriesName() {
                        return "Time step";
                    }

                    @Override
                    protected double getSeriesValue(HMCPerTrainData data, int iStep) {
                        return data.getTimeStep(iStep);
                    }
                });
    }
}
