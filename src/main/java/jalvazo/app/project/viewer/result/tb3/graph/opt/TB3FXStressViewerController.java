/*
 * Plots the stress tensor of each geometry in a TB3 optimization history and adds a short status
 * note to the chart. The constructor keeps the status and the geometry list taken from the project
 * property. getCalculationID turns the optimization count into a number that goes up by one while
 * a step is running. createProperty declares six styled series, and reloadData fills them in the
 * same index order from the list returned by copyGeometryList. It then replaces the chart data and
 * stacks a note with the iteration count, the convergence state and the mean diagonal stress of
 * the last geometry.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.property.tb3.TB3ProjectGeometry;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectStatus;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;

public final class TB3FXStressViewerController extends NLFXGraphViewerController {

    private TB3ProjectStatus projectStatus;
    private TB3ProjectGeometryList projectGeometryList;

    public TB3FXStressViewerController(NLFXProjectController projectController, TB3ProjectProperty projectProperty) {
        // Passes BOTTOM_RIGHT to the base controller, whereas the SCF difference controller passes
        // null.
        super(projectController, Pos.BOTTOM_RIGHT);
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectStatus = projectProperty.getStatus();
        this.projectGeometryList = projectProperty.getOptList();
    }

    @Override
    protected int getCalculationID() {
        // With no status there is nothing to count, so the ID stays at 0.
        if (projectStatus == null) {
            return 0;
        }

        // Counts a running optimization as one more step: 3 finished plus one in progress gives 4.
        int calcID = projectStatus.getOptCount();
        if (projectStatus.isCalculatingOpt()) {
            calcID++;
        }

        return calcID;
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle("Geometric Optimization");
        property.setXLabel("# Iterations");
        property.setYLabel("Stress tensor / (eV/Angs^3)");

        // The order of names and colors fixes the meaning of each series index in reloadData: 0 to
        // 2 are the diagonal XX, YY, ZZ and 3 to 5 are XY, XZ, YZ.
        int numSeries = 6;
        String[] names = { "XX", "YY", "ZZ", "XY", "XZ", "YZ" };
        String[] colors = { "red", "blue", "green", "magenta", "yellow", "cyan" };

        for (int i = 0; i < numSeries; i++) {
            SeriesProperty seriesProperty = new SeriesProperty();
            seriesProperty.setName(names[i]);
            seriesProperty.setColor(colors[i]);
            seriesProperty.setDash(0);
            seriesProperty.setWithSymbol(true);
            seriesProperty.setWidth(1.5);

            property.addSeries(seriesProperty);
        }

        return property;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        if (xyChart == null) {
            return;
        }

        if (this.projectGeometryList == null) {
            xyChart.getData().clear();
            return;
        }
        // Iterates over the list returned by copyGeometryList rather than the field itself; a null
        // result clears the chart just as a null field does.
        TB3ProjectGeometryList projectGeometryList = this.projectGeometryList.copyGeometryList();
        if (projectGeometryList == null) {
            xyChart.getData().clear();
            return;
        }

        double lastStress = 0.0;
        int numGeom = projectGeometryList.numGeometries();
        int numSeries = 6;

        List<Series<Number, Number>> seriesList = new ArrayList<Series<Number, Number>>();
        for (int i = 0; i < numSeries; i++) {
            seriesList.add(new Series<Number, Number>());
        }

        for (int i = 0; i < numGeom; i++) {
            TB3ProjectGeometry projectGeometry = projectGeometryList.getGeometry(i);
            double[][] stress = projectGeometry == null ? null : projectGeometry.getStress();
            // Any stress that is missing or smaller than 3x3 is replaced by Matrix3D.zero(), so
            // each geometry still adds one point to every series.
            if (stress == null || stress.length < 3 || stress[0] == null || stress[0].length < 3 || stress[1] == null
                    || stress[1].length < 3 || stress[2] == null || stress[2].length < 3) {
                stress = Matrix3D.zero();
            }

            // Overwritten on each pass, so after the loop it holds the last geometry's mean
            // diagonal stress; diagonals 0.3, 0.6 and 0.9 give 0.6.
            lastStress = (stress[0][0] + stress[1][1] + stress[2][2]) / 3.0;

            // X values start at 1, so geometry index 0 is iteration 1. Only the upper-triangle
            // off-diagonal entries [0][1], [0][2] and [1][2] are plotted.
            seriesList.get(0).getData().add(new Data<Number, Number>(i + 1, stress[0][0]));
            seriesList.get(1).getData().add(new Data<Number, Number>(i + 1, stress[1][1]));
            seriesList.get(2).getData().add(new Data<Number, Number>(i + 1, stress[2][2]));
            seriesList.get(3).getData().add(new Data<Number, Number>(i + 1, stress[0][1]));
            seriesList.get(4).getData().add(new Data<Number, Number>(i + 1, stress[0][2]));
            seriesList.get(5).getData().add(new Data<Number, Number>(i + 1, stress[1][2]));
        }

        // The old data is cleared only after every new series has been built, so the chart is
        // swapped in one step.
        xyChart.getData().clear();
        xyChart.getData().addAll(seriesList);

        int iteration = numGeom;
        // Only counts above 1 take the plural, so 0 yields "0 iteration was done." and 3 yields "3
        // iterations were done."
        String strIteration = new StringBuilder()
                .append(iteration).append(" iteration").append(iteration > 1 ? "s were" : " was").append(" done.")
                .toString();
        boolean converged = projectGeometryList.isConverged();
        String strConverged = new StringBuilder()
                .append("Optimization is ").append(converged ? "" : "not ").append("converged.")
                .toString();
        // The stress line is left out for an empty list, because lastStress would still be its 0.0
        // start value; 0.6 formats as "6.000e-01".
        String strStress = null;
        if (numGeom > 0) {
            strStress = new StringBuilder()
                    .append("Total stress = ").append(String.format("%.3e", lastStress)).append(" eV/Angs^3")
                    .toString();
        }

        Node note = null;
        if (strStress != null) {
            note = this.getNote(strIteration, strConverged, strStress);
        } else {
            note = this.getNote(strIteration, strConverged);
        }
        // The note is stacked at TOP_RIGHT only when getNote returned a node.
        if (note != null) {
            this.stackNode(note, Pos.TOP_RIGHT);
        }
    }

}
