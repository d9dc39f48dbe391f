/*
 * Supplies the volume details to the per-train graph controller. These are the axis label in cubic
 * angstroms, the series name, and for each step the volume read from the per-train data.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;

public final class HMCFXPerTrainVolumeViewerController extends HMCFXPerTrainViewerController {

    protected HMCFXPerTrainVolumeViewerController(NLFXProjectController projectController,
            HMCProjectProperty projectProperty) {
        super(projectController, projectProperty);
    }

    @Override
    protected String getGraphLabel() {
        return "Volume / Angstrom^3";
    }

    @Override
    protected String getSeriesName() {
        return "Volume";
    }

    @Override
    protected double getSeriesValue(HMCPerTrainData data, int iStep) {
        // Null data plots 0.0 for the step instead of throwing.
        return data == null ? 0.0 : data.getVolume(iStep);
    }
}
