/*
 * draws a result as a LineChart inside a StackPane. Each reload rebuilds the GraphProperty from
 * createProperty, then takes the user's settings from the property shown so far, or on the first
 * reload from the property file. It then applies the axes, asks the subclass for data and notes,
 * and styles the series and legend later on the FX thread. A Timeline polls every two seconds and
 * reloads when getCalculationID differs from the value recorded at the last reload. It stops
 * itself once the pane is out of any scene, and the next reload starts it again. getProperty is
 * null until the first reload.
 */
package jalvazo.app.project.viewer.result.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultViewerController;

import java.io.File;
import java.io.IOException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

// an XY graph of a result; its settings (GraphProperty) are kept in the property file, and it is drawn anew while shown
// whenever the calculation ID changes
public abstract class NLFXGraphViewerController extends NLFXResultViewerController {

    /**
     * polling period; a reload happens on a tick only if the calculation ID has changed since the
     * last reload.
     */
    private static final double REFRESH_SECONDS = 2.0;

    private Pos legendPos;

    private File propertyFile;

    private GraphProperty property;

    private StackPane pane;

    private LineChart<Number, Number> chart;

    /**
     * the ID recorded at the last reload; the timeline compares getCalculationID against it.
     */
    private int calculationID;

    private Timeline timeline;

    protected NLFXGraphViewerController(NLFXProjectController projectController, Pos legendPos) {
        super(projectController);

        this.legendPos = legendPos;
        this.propertyFile = null;
        this.property = null;

        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        // without this, auto-ranging would stretch each axis to include zero; data near -1000, for
        // example, would be squashed into a thin band.
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);
        this.chart = new LineChart<>(xAxis, yAxis);
        this.chart.setAnimated(false);
        // the built-in legend is hidden; setupSeries stacks its own coloured labels instead, and
        // only when legendPos is not null.
        this.chart.setLegendVisible(false);
        this.pane = new StackPane(this.chart);
        this.pane.setStyle("-fx-background-color: white");

        this.timeline = new Timeline(new KeyFrame(Duration.seconds(REFRESH_SECONDS), event -> {
            // a pane with no scene is no longer shown, so polling ends there instead of reloading
            // a graph nobody sees.
            if (this.pane.getScene() == null) {
                this.timeline.stop();
            } else if (this.getCalculationID() != this.calculationID) {
                this.reload();
            }
        }));
        this.timeline.setCycleCount(Timeline.INDEFINITE);
    }

    public Node getNode() {
        return this.pane;
    }

    public void setPropertyFile(File propertyFile) {
        this.propertyFile = propertyFile;
    }

    // the settings shown now (made at the first reload)
    public GraphProperty getProperty() {
        return this.property;
    }

    // keeps the settings in the property file and draws the graph with them
    public void saveProperty() {
        // a failed write is only printed; the graph is still redrawn below with the settings held
        // in memory.
        if (this.property != null && this.propertyFile != null) {
            try {
                this.property.writeFile(this.propertyFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // because property is now set, this reload takes the edited settings from it and not from
        // the file.
        this.reload();
    }

    protected abstract int getCalculationID();

    protected abstract GraphProperty createProperty();

    protected abstract void reloadData(XYChart<Number, Number> xyChart);

    @Override
    public void reload() {
        // the property shown now wins over the file, so the file is read only when property is
        // still null, that is at the first reload.
        GraphProperty shownProperty = this.property;
        this.property = this.createProperty();
        if (this.property == null) {
            this.property = new GraphProperty();
        }

        try {
            // a missing file makes readFile give null, so the defaults from createProperty stay; a
            // parse error is printed and the defaults stay as well.
            this.property.takeSettings(shownProperty != null ? shownProperty : GraphProperty.readFile(this.propertyFile));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // the ID is recorded before reloadData, so if it changes while data is being read, the
        // next tick sees the difference and reloads again.
        this.calculationID = this.getCalculationID();
        // setAll removes the notes and legend stacked by the previous reload; without it they
        // would pile up on each redraw.
        this.pane.getChildren().setAll(this.chart);
        this.setupAxes();
        this.reloadData(this.chart);
        // setupSeries is queued on the FX application thread and runs after this reload has added
        // its data and notes; the legend is stacked after those notes.
        Platform.runLater(() -> this.setupSeries());

        // this starts polling on the first reload and restarts it after the scene check stopped
        // it.
        if (this.timeline.getStatus() != Timeline.Status.RUNNING) {
            this.timeline.play();
        }
    }

    private void setupAxes() {
        this.chart.setTitle(this.property.getTitle());
        setupAxis((NumberAxis) this.chart.getXAxis(), this.property.getXLabel(), this.property.isXAuto(),
                this.property.getXLower(), this.property.getXUpper(), this.property.getXTick());
        setupAxis((NumberAxis) this.chart.getYAxis(), this.property.getYLabel(), this.property.isYAuto(),
                this.property.getYLower(), this.property.getYUpper(), this.property.getYTick());
    }

    /**
     * with auto on, the chart picks its own bounds and the stored lower, upper and tick values are
     * ignored.
     */
    private static void setupAxis(NumberAxis axis, String label, boolean auto, double lower, double upper, double tick) {
        axis.setLabel(label);
        axis.setAutoRanging(auto);
        if (!auto) {
            axis.setLowerBound(lower);
            axis.setUpperBound(upper);
            // for example, lower 0, upper 10 and tick 0 give a tick of |10 - 0| / 5 = 2.
            axis.setTickUnit(tick > 0.0 ? tick : Math.abs(upper - lower) / 5.0);
        }
    }

    /**
     * pairs chart series i with property series i; if either is missing, that series is left
     * unstyled and gets no legend label.
     */
    private void setupSeries() {
        VBox legend = new VBox(2.0);
        int numSeries = this.chart.getData().size();
        for (int i = 0; i < numSeries; i++) {
            XYChart.Series<Number, Number> series = this.chart.getData().get(i);
            SeriesProperty seriesProperty = this.property.getSeries(i);
            if (series == null || seriesProperty == null) {
                continue;
            }

            series.setName(seriesProperty.getName());
            if (series.getNode() != null) {
                series.getNode().setStyle(seriesProperty.toLineStyle());
            }

            for (XYChart.Data<Number, Number> data : series.getData()) {
                Node symbol = data == null ? null : data.getNode();
                if (symbol != null) {
                    symbol.setVisible(seriesProperty.isWithSymbol());
                    symbol.setStyle("-fx-background-color: " + seriesProperty.getColor() + ", white");
                }
            }

            // the dash stands for a line sample before the name; a null name leaves only the dash.
            Label label = new Label("\u2014 " + (seriesProperty.getName() == null ? "" : seriesProperty.getName()));
            label.setStyle("-fx-text-fill: " + seriesProperty.getColor() + "; -fx-font-weight: bold");
            legend.getChildren().add(label);
        }

        // the legend is stacked only when a position is set and at least one series produced a
        // label.
        if (this.legendPos != null && !legend.getChildren().isEmpty()) {
            this.stackNode(legend, this.legendPos);
        }
    }

    // a box of lines of text, to be stacked on the graph
    protected Node getNote(String... lines) {
        VBox note = new VBox(2.0);
        note.setStyle("-fx-background-color: rgba(255, 255, 255, 0.85); -fx-border-color: lightgray");
        note.setPadding(new Insets(6.0));
        for (String line : lines == null ? new String[0] : lines) {
            if (line != null) {
                note.getChildren().add(new Label(line));
            }
        }
        // without a maximum at the preferred size, the StackPane would stretch the box over the
        // whole chart.
        note.setMaxSize(VBox.USE_PREF_SIZE, VBox.USE_PREF_SIZE);
        return note;
    }

    /**
     * a stacked node stays until the next reload's setAll removes it.
     */
    protected void stackNode(Node node, Pos pos) {
        if (node == null) {
            return;
        }

        if (node instanceof VBox) {
            ((VBox) node).setMaxSize(VBox.USE_PREF_SIZE, VBox.USE_PREF_SIZE);
        }
        // with no position given, the node goes to the top right.
        StackPane.setAlignment(node, pos == null ? Pos.TOP_RIGHT : pos);
        // the margins keep the node away from the edges of the pane, where the chart's title and
        // axes are drawn.
        StackPane.setMargin(node, new Insets(48.0, 24.0, 56.0, 72.0));
        this.pane.getChildren().add(node);
    }
}
