/*
 * Draws the RMSE per epoch of one quantity; subclasses supply the trained and tested RMSE lists,
 * the quantity's name and its unit. getCalculationID hashes the training count, whether training
 * runs, and the lengths of both lists, so its value moves when an epoch or a run is added.
 * createProperty styles two series, and reloadData rebuilds the chart's series from the lists on
 * each reload.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectRMSEs;
import jalvazo.project.property.nnp.NNPProjectStatus;

import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;

// the RMSE of a quantity per epoch of training: of the training data, and of the test data if tested in each epoch
public abstract class NNPFXRmseViewerController extends NLFXGraphViewerController {

    /**
     * Set once in the constructor and never null; getCalculationID and reloadData read the lists
     * through it on every call.
     */
    private NNPProjectProperty projectProperty;

    protected NNPFXRmseViewerController(NLFXProjectController projectController, NNPProjectProperty projectProperty) {
        super(projectController, Pos.TOP_RIGHT);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
    }

    protected abstract NNPProjectRMSEs getProjectTrainedRMSEs(NNPProjectProperty projectProperty);

    protected abstract NNPProjectRMSEs getProjectTestedRMSEs(NNPProjectProperty projectProperty);

    protected abstract String getName();

    protected abstract String getUnit();

    // a new epoch or a new training draws the graph anew
    @Override
    protected int getCalculationID() {
        NNPProjectStatus status = this.projectProperty.getStatus();
        NNPProjectRMSEs trained = this.getProjectTrainedRMSEs(this.projectProperty);
        NNPProjectRMSEs tested = this.getProjectTestedRMSEs(this.projectProperty);
        // Example: during training 2 with 3 trained and 0 tested RMSEs, the hash inputs are (2,
        // true, 3, 0); a fourth epoch gives (2, true, 4, 0) and so a new ID.
        return Objects.hash(status == null ? 0 : status.getTrainCount(), status != null && status.isCalculatingTrain(),
                trained == null ? 0 : trained.numRMSEs(), tested == null ? 0 : tested.numRMSEs());
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle("RMSE of " + this.getName());
        property.setXLabel("Epoch");
        property.setYLabel("RMSE / " + this.getUnit());

        // The index doubles as the dash style, so training data is dash 0 in red and test data is
        // dash 1 in blue, matching the order of the lists in reloadData.
        String[] names = { "Training data", "Test data" };
        String[] colors = { "red", "blue" };
        for (int i = 0; i < names.length; i++) {
            SeriesProperty seriesProperty = new SeriesProperty();
            seriesProperty.setName(names[i]);
            seriesProperty.setColor(colors[i]);
            seriesProperty.setDash(i);
            seriesProperty.setWithSymbol(false);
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

        xyChart.getData().clear();
        // A list that is null or holds no RMSEs adds no series, so the chart ends with zero, one
        // or two series.
        for (NNPProjectRMSEs rmses : new NNPProjectRMSEs[] { this.getProjectTrainedRMSEs(this.projectProperty),
                this.getProjectTestedRMSEs(this.projectProperty) }) {
            int numRMSEs = rmses == null ? 0 : rmses.numRMSEs();
            if (numRMSEs < 1) {
                continue;
            }

            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            for (int i = 0; i < numRMSEs; i++) {
                // Each point pairs getEpoch(i) with getRMSE(i) at the same index, so x follows the
                // stored epochs rather than the loop index.
                series.getData().add(new XYChart.Data<>(rmses.getEpoch(i), rmses.getRMSE(i)));
            }
            xyChart.getData().add(series);
        }
    }
}
