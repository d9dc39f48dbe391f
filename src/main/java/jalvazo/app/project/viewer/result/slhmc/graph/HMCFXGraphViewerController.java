/*
 * Subclasses name the data factory and how to take D from the project data. They also supply the
 * titles, the step count, the step offset and each value. getCalculationID rereads the data and
 * caches it, and createProperty styles one or two series. reloadData turns the cached data into
 * points, and reads on its own only when nothing is cached.
 */
package jalvazo.app.project.viewer.result.slhmc.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.project.property.slhmc.HMCAbstractData;
import jalvazo.project.property.slhmc.HMCProjectAbstractData;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;
import jalvazo.project.property.slhmc.HMCProjectProperty;

import javafx.scene.chart.XYChart;

// a value of the steps of SLHMC (one series, or two: the flag true, then false), read again from its file
public abstract class HMCFXGraphViewerController<D extends HMCAbstractData, P extends HMCProjectAbstractData>
        extends NLFXGraphViewerController {

    /**
     * Used only in two-series mode: crimson for the true series and dodgerblue for the false one;
     * a single series uses seriesColor.
     */
    private static final String[] COLORS2 = { "crimson", "dodgerblue" };

    protected HMCProjectProperty projectProperty;

    private boolean twoSeries;

    private String seriesColor;

    private boolean seriesSymbol;

    private double seriesWidth;

    /**
     * Filled by getCalculationID and reused by reloadData, which reads again only while this is
     * null.
     */
    private D data;

    protected HMCFXGraphViewerController(NLFXProjectController projectController, HMCProjectProperty projectProperty,
            boolean twoSeries) {
        super(projectController, null);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
        this.twoSeries = twoSeries;
        this.seriesColor = "limegreen";
        this.seriesSymbol = true;
        // Defaults that subclasses can change through the setters; createProperty reads them, so
        // changes must come before it runs.
        this.seriesWidth = 2.0;
        this.data = null;
    }

    protected void setSeriesColor(String seriesColor) {
        this.seriesColor = seriesColor;
    }

    protected void setSeriesSymbol(boolean seriesSymbol) {
        this.seriesSymbol = seriesSymbol;
    }

    protected void setSeriesWidth(double seriesWidth) {
        this.seriesWidth = seriesWidth;
    }

    protected abstract HMCProjectAbstractDataFactory<P> getProjectDataFactory(HMCProjectProperty projectProperty);

    protected abstract D getData(P projectData);

    protected abstract String getGraphTitle();

    protected abstract String getGraphLabel();

    protected abstract String getStepsName();

    protected abstract String getSeriesName(boolean seriesFlag);

    protected abstract int getNumOfSteps(D data);

    protected abstract int getOffsetOfStep();

    protected abstract double getSeriesValue(D data, int iStep, boolean seriesFlag);

    // false if the graph cannot be drawn now
    protected boolean beforeOnReloadData() {
        return true;
    }

    private D readData() {
        HMCProjectAbstractDataFactory<P> factory = this.getProjectDataFactory(this.projectProperty);
        P projectData = factory == null ? null : factory.getProjectData();
        return projectData == null ? null : this.getData(projectData);
    }

    // a new step or a new run draws the graph again
    @Override
    protected int getCalculationID() {
        this.data = this.readData();
        // Example: calculation count 2 with 37 steps gives 2000037, and one more step gives
        // 2000038. The two parts stay apart while the step count is below 1000000.
        return 1000000 * this.projectProperty.getStatus().getCalculationCount() + (this.data == null ? 0 : this.getNumOfSteps(this.data));
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle(this.getGraphTitle());
        property.setXLabel(this.getStepsName());
        property.setYLabel(this.getGraphLabel());
        // reloadData adds its series in this same order, true first then false.
        for (boolean flag : this.twoSeries ? new boolean[] { true, false } : new boolean[] { false }) {
            SeriesProperty seriesProperty = new SeriesProperty();
            seriesProperty.setName(this.getSeriesName(flag));
            seriesProperty.setColor(this.twoSeries ? COLORS2[flag ? 0 : 1] : this.seriesColor);
            seriesProperty.setWithSymbol(this.seriesSymbol);
            seriesProperty.setWidth(this.seriesWidth);
            property.addSeries(seriesProperty);
        }
        return property;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        xyChart.getData().clear();
        D data = this.data != null ? this.data : this.readData();
        // beforeOnReloadData lets a subclass refuse to draw; the chart has already been cleared,
        // so it then stays empty.
        if (data == null || !this.beforeOnReloadData()) {
            return;
        }

        for (boolean flag : this.twoSeries ? new boolean[] { true, false } : new boolean[] { false }) {
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            for (int i = 0; i < this.getNumOfSteps(data); i++) {
                // x is the step index plus the subclass offset; an offset of 1 numbers the steps
                // from 1.
                series.getData().add(new XYChart.Data<>(i + this.getOffsetOfStep(), this.getSeriesValue(data, i, flag)));
            }
            xyChart.getData().add(series);
        }
    }
}
