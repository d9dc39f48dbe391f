/*
 * A graph controller that plots one column of each replica's rows of an NNM property against
 * column 0, taken as the step. createProperty sets the title, the axis labels and one styled
 * series per replica. reloadData rebuilds every series from the current replica rows. The
 * property's version is returned as the calculation ID.
 */
package jalvazo.app.project.viewer.result.nnm.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.project.property.nnm.NNMProjectProperty;

import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;

// a value of the walks (a column of the rows of the log: 1 energy, 2 adopted ratio) against the step, a series per replica
public final class NNMFXGraphViewerController extends NLFXGraphViewerController {

    /**
     * Colors cycle by position, so the seventh replica reuses navy.
     */
    private static final String[] COLORS = { "navy", "crimson", "limegreen", "darkorange", "purple", "teal" };

    private NNMProjectProperty projectProperty;

    /**
     * An index into each row, so every row must have more than this many entries.
     */
    private int column;

    private String title;

    private String unit;

    public NNMFXGraphViewerController(NLFXProjectController projectController, NNMProjectProperty projectProperty, int column,
            String title, String unit) {
        super(projectController, Pos.TOP_RIGHT);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
        this.column = column;
        this.title = title;
        this.unit = unit;
    }

    @Override
    protected int getCalculationID() {
        return this.projectProperty.getVersion();
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle(this.title);
        property.setXLabel("Step");
        // For example, title "Energy" with unit "eV" gives "Energy / eV", and a null unit gives
        // the title alone.
        property.setYLabel(this.unit == null ? this.title : (this.title + " / " + this.unit));

        int i = 0;
        // Series are named and colored in the key order of the replica map, the same order that
        // reloadData walks.
        for (Integer index : this.projectProperty.getReplicas().keySet()) {
            SeriesProperty seriesProperty = new SeriesProperty();
            seriesProperty.setName("replica #" + index);
            // i counts series rather than replica keys, so the colors follow position, not replica
            // number.
            seriesProperty.setColor(COLORS[i++ % COLORS.length]);
            seriesProperty.setDash(0);
            seriesProperty.setWithSymbol(true);
            seriesProperty.setWidth(2.0);
            property.addSeries(seriesProperty);
        }

        return property;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        // Cleared first so that each reload replaces every series instead of appending to them.
        xyChart.getData().clear();
        for (Map.Entry<Integer, List<double[]>> replica : this.projectProperty.getReplicas().entrySet()) {
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            for (double[] row : replica.getValue()) {
                // Column 0 is the x value, and the chosen column is the y value.
                series.getData().add(new XYChart.Data<>(row[0], row[this.column]));
            }
            xyChart.getData().add(series);
        }
    }
}
