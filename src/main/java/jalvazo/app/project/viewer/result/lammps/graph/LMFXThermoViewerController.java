/*
 * a graph of one LAMMPS thermo value against the step, read from the project property's thermo
 * list. The list's version is the calculation ID, so the graph controller's polling redraws the
 * graph whenever that version changes. The graph has one series: lime green, width 2, solid, with
 * symbols. Each redraw also stacks a note at the top right with the last step and its value.
 */
package jalvazo.app.project.viewer.result.lammps.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.project.property.lammps.LMProjectProperty;
import jalvazo.project.property.lammps.LMProjectThermo;
import jalvazo.project.property.lammps.LMProjectThermoList;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;

// a thermo value of LAMMPS against the step, drawn anew whenever the log is read again
public abstract class LMFXThermoViewerController extends NLFXGraphViewerController {

    private LMProjectProperty projectProperty;

    protected LMFXThermoViewerController(NLFXProjectController projectController, LMProjectProperty projectProperty) {
        // with a null legend position, setupSeries stacks no legend; the single series is named in
        // the title.
        super(projectController, null);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
    }

    protected abstract String getTitle();

    protected abstract String getUnit();

    protected abstract double getValue(LMProjectThermo projectThermo);

    /**
     * gives subclasses the unit system of the project property.
     */
    protected boolean isRealUnits() {
        return this.projectProperty.isRealUnits();
    }

    @Override
    protected int getCalculationID() {
        // the version is read on every two-second tick and compared with the one recorded at the
        // last reload.
        return this.projectProperty.getThermoList().getVersion();
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle(this.getTitle());
        property.setXLabel("Step");
        // parentheses are stripped from the unit for the axis label; for example, a title "Energy"
        // and a unit "(eV)" give "Energy / eV".
        property.setYLabel(this.getTitle() + " / " + this.getUnit().replaceAll("[()]", ""));

        SeriesProperty seriesProperty = new SeriesProperty();
        seriesProperty.setName(this.getTitle());
        seriesProperty.setColor("limegreen");
        seriesProperty.setDash(0);
        seriesProperty.setWithSymbol(true);
        seriesProperty.setWidth(2.0);
        property.addSeries(seriesProperty);

        return property;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        LMProjectThermoList thermoList = this.projectProperty.getThermoList();
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        LMProjectThermo lastThermo = null;
        for (int i = 0; i < thermoList.numThermos(); i++) {
            LMProjectThermo thermo = thermoList.getThermo(i);
            double value = this.getValue(thermo);
            // rows whose value is NaN are left out of the series; lastThermo ends as the last row
            // kept.
            if (thermo != null && !Double.isNaN(value)) {
                series.getData().add(new XYChart.Data<>(thermo.getStep(), value));
                lastThermo = thermo;
            }
        }

        // clearing first leaves exactly one chart series, so it lines up with the single
        // SeriesProperty at index 0.
        xyChart.getData().clear();
        xyChart.getData().add(series);

        // an empty list, or one with no usable value, gives no note. Otherwise the note reads, for
        // example, "Step 500 (done)" and "Energy = 1.234567 eV". Locale.ROOT keeps the decimal
        // point a dot whatever the system locale is.
        if (lastThermo != null) {
            this.stackNode(this.getNote("Step " + lastThermo.getStep() + (thermoList.isDone() ? " (done)" : ""),
                    String.format(Locale.ROOT, "%s = %.6f %s", this.getTitle(), this.getValue(lastThermo), this.getUnit())),
                    Pos.TOP_RIGHT);
        }
    }
}
