/*
 * Plots the base-10 log of the absolute SCF energy difference for each step and stacks a note with
 * the step count, the convergence state and the last signed difference. The constructor keeps the
 * status and SCF data taken from the project property. getCalculationID combines the SCF and
 * optimization counts into one number. reloadData reads from the object returned by copyScfData
 * and replaces the chart data with one series.
 */
package jalvazo.app.project.viewer.result.tb3.graph.scf;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectScfData;
import jalvazo.project.property.tb3.TB3ProjectScfStep;
import jalvazo.project.property.tb3.TB3ProjectStatus;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;

public final class TB3FXScfEDiffViewerController extends NLFXGraphViewerController {

    private TB3ProjectStatus projectStatus;
    private TB3ProjectScfData projectScfData;

    public TB3FXScfEDiffViewerController(NLFXProjectController projectController, TB3ProjectProperty projectProperty) {
        // Passes a null position to the base controller, unlike the stress controller.
        super(projectController, null);
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectStatus = projectProperty.getStatus();
        this.projectScfData = projectProperty.getScfData();
    }

    @Override
    protected int getCalculationID() {
        if (projectStatus == null) {
            return 0;
        }

        int scfCount = projectStatus.getScfCount();
        if (projectStatus.isCalculatingScf()) {
            scfCount++;
        }

        int optCount = projectStatus.getOptCount();
        if (projectStatus.isCalculatingOpt()) {
            optCount++;
        }

        // Optimization steps weigh 100 each. With 5 SCF steps done plus one running (6) and 2
        // optimization steps, the ID is 6 + 200 = 206.
        int calcID = scfCount;
        calcID += 100 * optCount;

        return calcID;
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle("Convergence of SCF");
        property.setXLabel("# Iterations");
        property.setYLabel("log( Differential energy / eV )");

        SeriesProperty seriesProperty = new SeriesProperty();
        seriesProperty.setName("Differential energy");
        seriesProperty.setColor("dodgerblue");
        seriesProperty.setDash(0);
        seriesProperty.setWithSymbol(true);
        seriesProperty.setWidth(2.0);

        property.addSeries(seriesProperty);

        return property;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        if (xyChart == null) {
            return;
        }

        if (this.projectScfData == null) {
            xyChart.getData().clear();
            return;
        }
        TB3ProjectScfData projectScfData = this.projectScfData.copyScfData();
        if (projectScfData == null) {
            xyChart.getData().clear();
            return;
        }

        Series<Number, Number> series = new Series<Number, Number>();
        // Starts at index 1, so the first step is never plotted. The x value is i + 1, so index 1
        // appears at iteration 2, matching the count in the note.
        for (int i = 1; i < projectScfData.numScfSteps(); i++) {
            TB3ProjectScfStep scfStep = projectScfData.getScfStep(i);
            if (scfStep == null) {
                continue;
            }

            double energy = scfStep.getEnergyDiff();
            double absEnergy = Math.abs(energy);
            // A zero difference is skipped because log10(0) is negative infinity.
            if (absEnergy <= 0.0) {
                continue;
            }

            // A difference of -0.001 has absolute value 1e-3 and plots at -3.
            double logEnergy = Math.log10(absEnergy);

            series.getData().add(new Data<Number, Number>(i + 1, logEnergy));
        }

        xyChart.getData().clear();
        xyChart.getData().add(series);

        // The note counts every step, including step 0, which the series leaves out.
        int iteration = projectScfData.numScfSteps();
        String strIteration = new StringBuilder()
                .append(iteration).append(" iteration").append(iteration > 1 ? "s were" : " was").append(" done.")
                .toString();
        boolean converged = projectScfData.isConverged();
        String strConverged = new StringBuilder()
                .append("SCF is ").append(converged ? "" : "not ").append("converged.")
                .toString();
        String strEnergy = null;
        // The last step is at index iteration - 1. Its raw signed difference is shown rather than
        // its log, for example "-1.234e-05 eV".
        if (iteration > 1) {
            TB3ProjectScfStep scfStep = projectScfData.getScfStep(iteration - 1);
            if (scfStep != null) {
                double energy = scfStep.getEnergyDiff();
                strEnergy = new StringBuilder()
                        .append("Differential energy = ").append(String.format("%.3e", energy)).append(" eV")
                        .toString();
            }
        }

        Node note = null;
        if (strEnergy != null) {
            note = this.getNote(strIteration, strConverged, strEnergy);
        } else {
            note = this.getNote(strIteration, strConverged);
        }
        if (note != null) {
            this.stackNode(note, Pos.TOP_RIGHT);
        }
    }
}
