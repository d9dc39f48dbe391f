/*
 * Draws one relaxation graph. createProperty sets the title, the axis labels and one to three
 * styled series for the chosen kind. reloadData turns each step into points, replaces the chart's
 * series and stacks a summary note at the top right. getValues maps a step to values for the kind,
 * using norm and angle on the cell vectors for the lattice kinds. The status and geometry list are
 * taken from the property once, in the constructor, and read again on every reload;
 * getCalculationID gives the base class a number derived from the status.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.project.property.tb3.TB3ProjectGeometry;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectStatus;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;

// the energy, the largest force, a lattice constant or the lattice angles through the steps of a ThreeBodyTB relaxation
public final class TB3FXOptViewerController extends NLFXGraphViewerController {

    /**
     * ENERGY and FORCE give one value per step, A, B and C one lattice length, and ANGLE three
     * angles. getValues relies on A, B and C being consecutive and in this order.
     */
    public enum Kind {
        ENERGY, FORCE, A, B, C, ANGLE
    }

    private TB3ProjectStatus projectStatus;

    private TB3ProjectGeometryList projectGeometryList;

    private Kind kind;

    public TB3FXOptViewerController(NLFXProjectController projectController, TB3ProjectProperty projectProperty, Kind kind) {
        // Only the angle graph passes a position (bottom right) to the base class; every other
        // kind passes null.
        super(projectController, kind == Kind.ANGLE ? Pos.BOTTOM_RIGHT : null);
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        if (kind == null) {
            throw new IllegalArgumentException("kind is null.");
        }

        // Both references are taken once; reloadData reads the list anew on each call rather than
        // keeping values.
        this.projectStatus = projectProperty.getStatus();
        this.projectGeometryList = projectProperty.getOptList();
        this.kind = kind;
    }

    @Override
    protected int getCalculationID() {
        // Finished relaxations plus one while a relaxation is running: 3 finished with one running
        // gives 4, and 3 finished with none running gives 3. No status gives 0.
        return this.projectStatus == null ? 0 : this.projectStatus.getOptCount() + (this.projectStatus.isCalculatingOpt() ? 1 : 0);
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle("Geometric Optimization");
        property.setXLabel("# Iterations");

        String[] names = null;
        if (this.kind == Kind.ENERGY) {
            property.setYLabel("Total energy / eV");
            names = new String[] { "Total energy" };
        } else if (this.kind == Kind.FORCE) {
            property.setYLabel("Max force / (eV/Angs)");
            names = new String[] { "Max force" };
        } else if (this.kind == Kind.ANGLE) {
            property.setYLabel("Angle / degree");
            names = new String[] { "alpha", "beta", "gamma" };
        } else {
            property.setYLabel("Lattice constant " + this.kind.name().toLowerCase() + " / Angs");
            names = new String[] { this.kind.name().toLowerCase() };
        }

        // At most three names exist (for ANGLE), so colors[i] stays in range; a single series is
        // always dodgerblue.
        String[] colors = { "dodgerblue", "red", "green" };
        for (int i = 0; i < names.length; i++) {
            SeriesProperty seriesProperty = new SeriesProperty();
            seriesProperty.setName(names[i]);
            seriesProperty.setColor(colors[i]);
            seriesProperty.setDash(0);
            seriesProperty.setWithSymbol(true);
            seriesProperty.setWidth(2.0);
            property.addSeries(seriesProperty);
        }

        return property;
    }

    /**
     * Euclidean length of a 3-vector; (3, 4, 0) gives 5.
     */
    private static double norm(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * Degrees from the dot product over the product of the lengths: (1,0,0) and (0,1,0) give 90. A
     * zero-length vector makes 0/0, so the result is NaN.
     */
    private static double angle(double[] u, double[] v) {
        return Math.toDegrees(Math.acos((u[0] * v[0] + u[1] * v[1] + u[2] * v[2]) / (norm(u) * norm(v))));
    }

    // the values of the graph for a step
    private double[] getValues(TB3ProjectGeometry geometry) {
        // The rows of the cell are the three lattice vectors. A null cell gives null for the
        // lattice kinds, which reloadData skips; ENERGY and FORCE do not use it.
        double[][] lattice = geometry.getCell();
        switch (this.kind) {
        case ENERGY:
            return new double[] { geometry.getEnergy() };
        case FORCE:
            return new double[] { geometry.getMaxForce() };
        // alpha is taken between rows 1 and 2, beta between rows 0 and 2, and gamma between rows 0
        // and 1.
        case ANGLE:
            return lattice == null ? null
                    : new double[] { angle(lattice[1], lattice[2]), angle(lattice[0], lattice[2]), angle(lattice[0], lattice[1]) };
        default:
            // The row is the kind's offset from A: B has ordinal 3 and A has ordinal 2, so row 1
            // is measured.
            return lattice == null ? null : new double[] { norm(lattice[this.kind.ordinal() - Kind.A.ordinal()]) };
        }
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        if (xyChart == null) {
            return;
        }

        // Points are read from the result of copyGeometryList, not from the field's list directly.
        TB3ProjectGeometryList geometryList = this.projectGeometryList == null ? null : this.projectGeometryList.copyGeometryList();
        // A null list empties the chart and skips the note.
        if (geometryList == null) {
            xyChart.getData().clear();
            return;
        }

        List<Series<Number, Number>> seriesList = new ArrayList<>();
        double[] lastValues = null;
        // X is the step number counted from 1. A step without values leaves a gap at its x but
        // still counts. Series are added as values appear, so ANGLE creates all three on its first
        // step that has a cell.
        for (int i = 0; i < geometryList.numGeometries(); i++) {
            TB3ProjectGeometry geometry = geometryList.getGeometry(i);
            double[] values = geometry == null ? null : this.getValues(geometry);
            for (int j = 0; values != null && j < values.length; j++) {
                if (seriesList.size() <= j) {
                    seriesList.add(new Series<Number, Number>());
                }
                seriesList.get(j).getData().add(new Data<Number, Number>(i + 1, values[j]));
            }
            // lastValues keeps the last step that had values, for the note.
            lastValues = values == null ? lastValues : values;
        }

        // Clearing first replaces the series rather than adding a second set on each reload.
        xyChart.getData().clear();
        xyChart.getData().addAll(seriesList);

        // The count covers every step, including those without values: 1 gives "1 iteration was
        // done." and 4 gives "4 iterations were done.".
        int iteration = geometryList.numGeometries();
        String strIteration = iteration + " iteration" + (iteration > 1 ? "s were" : " was") + " done.";
        String strConverged = "Optimization is " + (geometryList.isConverged() ? "" : "not ") + "converged.";
        // Only ENERGY and FORCE add their last value. Energy -12.5 prints "Total energy =
        // -12.50000000 eV" and force 0.00123 prints "Max force = 1.230e-03 eV/Angs". The lattice
        // kinds, or a run with no values at all, show the two lines only.
        if (lastValues != null && this.kind == Kind.ENERGY) {
            this.stackNode(this.getNote(strIteration, strConverged, String.format("Total energy = %.8f eV", lastValues[0])), Pos.TOP_RIGHT);
        } else if (lastValues != null && this.kind == Kind.FORCE) {
            this.stackNode(this.getNote(strIteration, strConverged, String.format("Max force = %.3e eV/Angs", lastValues[0])), Pos.TOP_RIGHT);
        } else {
            this.stackNode(this.getNote(strIteration, strConverged), Pos.TOP_RIGHT);
        }
    }
}
