/*
 * Plots one value per training step from the project's per-train data. The project property
 * supplies the per-train factory, getData unwraps the data, and getNumOfSteps reports its point
 * count as the number of steps, with step numbering offset by 1. Subclasses give only the axis
 * label, a series name and a per-step value. Both values of the superclass's boolean series flag
 * map to that same name and value. A null at any level gives null data, zero steps or null rather
 * than an exception.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphViewerController;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;
import jalvazo.project.property.slhmc.pertrain.HMCProjectPerTrain;

public abstract class HMCFXPerTrainViewerController
        extends HMCFXGraphViewerController<HMCPerTrainData, HMCProjectPerTrain> {

    protected HMCFXPerTrainViewerController(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        super(projectController, projectProperty, false);

        // Every subclass gets the same look, a dodgerblue line of width 2.0 with symbols, set once
        // here.
        this.setSeriesColor("dodgerblue");
        this.setSeriesSymbol(true);
        this.setSeriesWidth(2.0);
    }

    @Override
    protected final HMCProjectAbstractDataFactory<HMCProjectPerTrain> getProjectDataFactory(
            HMCProjectProperty projectProperty) {
        // A null property gives a null factory instead of failing.
        return projectProperty == null ? null : projectProperty.getPerTrainFactory();
    }

    @Override
    protected final HMCPerTrainData getData(HMCProjectPerTrain projectData) {
        return projectData == null ? null : projectData.getPerTrainData();
    }

    @Override
    protected final String getGraphTitle() {
        return "Hybrid Monte Carlo";
    }

    @Override
    protected final String getStepsName() {
        return "Training";
    }

    @Override
    protected final String getSeriesName(boolean seriesFlag) {
        // The flag is ignored, so both flag values give the one name supplied by the subclass.
        return this.getSeriesName();
    }

    protected abstract String getSeriesName();

    @Override
    protected final int getNumOfSteps(HMCPerTrainData data) {
        // With null data the graph gets zero steps and so nothing is plotted.
        return data == null ? 0 : data.numPoints();
    }

    @Override
    protected final int getOffsetOfStep() {
        // Fixed at 1 for every per-train graph; the method is final, so subclasses cannot change
        // it.
        return 1;
    }

    @Override
    protected final double getSeriesValue(HMCPerTrainData data, int iStep, boolean seriesFlag) {
        return this.getSeriesValue(data, iStep);
    }

    /**
     * Hook for the plotted value of one step; the flagged overload above forwards every call here.
     */
    protected abstract double getSeriesValue(HMCPerTrainData data, int iStep);
}
