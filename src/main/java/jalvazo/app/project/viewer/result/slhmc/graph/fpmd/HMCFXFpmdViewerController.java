/*
 * Plots one quantity per first-principles MD step as a single series. The caller gives the axis
 * label and a per-step getter, and the project property's FPMD factory supplies the data. The
 * other hooks fix the title, step name and step offset, so every FPMD button differs only in label
 * and getter.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.fpmd;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphViewerController;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.fpmd.HMCFpmdData;
import jalvazo.project.property.slhmc.fpmd.HMCProjectFpmd;

import java.util.function.BiFunction;

// a value of each step of the first-principles MD that trains the NNP first
public final class HMCFXFpmdViewerController extends HMCFXGraphViewerController<HMCFpmdData, HMCProjectFpmd> {

    /**
     * Axis label; its part before " /" also names the series.
     */
    private String label;

    /**
     * Per-step getter; getSeriesValue only forwards to it.
     */
    private BiFunction<HMCFpmdData, Integer, Double> value;

    public HMCFXFpmdViewerController(NLFXProjectController projectController, HMCProjectProperty projectProperty, String label,
            BiFunction<HMCFpmdData, Integer, Double> value) {
        // false is the twoSeries flag, as the per-DFT controller calls it, so seriesFlag is
        // ignored in every hook here.
        super(projectController, projectProperty, false);

        this.label = label;
        this.value = value;
        this.setSeriesColor("darkorange");
    }

    @Override
    protected HMCProjectAbstractDataFactory<HMCProjectFpmd> getProjectDataFactory(HMCProjectProperty projectProperty) {
        return projectProperty.getFpmdFactory();
    }

    @Override
    protected HMCFpmdData getData(HMCProjectFpmd projectData) {
        return projectData.getFpmdData();
    }

    @Override
    protected String getGraphTitle() {
        return "First-Principles MD";
    }

    @Override
    protected String getGraphLabel() {
        return this.label;
    }

    @Override
    protected String getStepsName() {
        return "MD step";
    }

    @Override
    protected String getSeriesName(boolean seriesFlag) {
        // The regex drops everything from the first " /" onward, so "Temperature / K" gives
        // "Temperature". A label without " /" is kept whole.
        return this.label.replaceAll(" /.*", "");
    }

    @Override
    protected int getNumOfSteps(HMCFpmdData data) {
        // There is no null check here, so data must be non-null.
        return data.numPoints();
    }

    @Override
    protected int getOffsetOfStep() {
        return 1;
    }

    @Override
    protected double getSeriesValue(HMCFpmdData data, int iStep, boolean seriesFlag) {
        // The boxed Double is unboxed on return, so a getter that yields null would throw a
        // NullPointerException.
        return this.value.apply(data, iStep);
    }
}
