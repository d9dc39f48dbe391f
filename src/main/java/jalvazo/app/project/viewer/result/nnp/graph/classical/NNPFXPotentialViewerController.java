/*
 * Supplies the LJ-like classical potential chart: axis settings, one line series per atom pair,
 * and the plotted points. Both createProperty and reloadData first call createPotentialData, which
 * reloads the potential from the project's factory and caches its data in potentialData. Property
 * setup reads that cache for axis ranges and series names, while reloadData rebuilds the chart
 * series from it. Each pair's points are built inside Platform.runLater, computed in parallel,
 * then sorted by distance. getCalculationID derives a number from the project's training status.
 */
package jalvazo.app.project.viewer.result.nnp.graph.classical;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.com.env.Environments;
import jalvazo.com.parallel.Parallel;
import jalvazo.com.parallel.SimpleParallel;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.project.property.nnp.classical.NNPPotentialData;
import jalvazo.project.property.nnp.classical.NNPProjectPotential;
import jalvazo.project.property.nnp.classical.NNPProjectPotentialFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;

public final class NNPFXPotentialViewerController extends NLFXGraphViewerController {

    /**
     * One fewer thread than the available CPUs, but never below one: 8 CPUs give 7 threads, a
     * single CPU gives 1.
     */
    private static final int NUM_LOADING_THREADS = Math.max(1, Environments.getMaxCPUs() - 1);

    /**
     * Used in order for pair indexes 0 to 9; getColor picks a random color for index 10 and up.
     */
    private static final String[] COLORS = { "red", "blue", "green", "yellow", "orange", "purple", "magenta", "brown",
            "cyan", "black", };

    /**
     * Data from the last successful load; null until one succeeds, and left unchanged when a later
     * load finds no factory or no potential.
     */
    private NNPPotentialData potentialData;

    private NNPProjectStatus projectStatus;

    private NNPProjectPotentialFactory projectPotentialFactory;

    public NNPFXPotentialViewerController(NLFXProjectController projectController,
            NNPProjectProperty projectProperty) {
        super(projectController, Pos.BOTTOM_RIGHT);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectStatus = projectProperty.getStatus();
        this.projectPotentialFactory = projectProperty.getPotentialFactory();

        this.potentialData = null;
    }

    @Override
    protected int getCalculationID() {
        if (this.projectStatus == null) {
            return 0;
        }

        // Completed training count, plus one while training runs: 3 finished runs with a fourth in
        // progress give 4. A missing status gives 0.
        int calcID = this.projectStatus.getTrainCount();

        if (this.projectStatus.isCalculatingTrain()) {
            calcID++;
        }

        return calcID;
    }

    /**
     * Returns without touching potentialData when the factory or its project potential is missing.
     * reload() runs before getPotentialData so the cached data comes from that reload.
     */
    private void createPotentialData() {
        NNPProjectPotential projectPotential = null;

        if (this.projectPotentialFactory != null) {
            projectPotential = this.projectPotentialFactory.getProjectData();
        }

        if (projectPotential == null) {
            return;
        }

        projectPotential.reload();

        this.potentialData = projectPotential.getPotentialData();
    }

    @Override
    protected GraphProperty createProperty() {
        this.createPotentialData();

        GraphProperty property = new GraphProperty();
        property.setTitle("LJ-like classical potential");
        property.setXLabel("r / Angstrom");
        property.setYLabel("Energy / eV");

        // Without data only the title and labels are set; axis limits and series are left at
        // GraphProperty's defaults.
        if (this.potentialData == null) {
            return property;
        }

        double rmax = this.potentialData.getRmax();

        // X runs from 0 to at most 6: rmax 4.5 gives 0 to 4.5 with tick 1.0, and rmax 0.8 gives 0
        // to 0.8 with tick 0.8. A non-positive rmax leaves the X settings alone.
        if (rmax > 0.0) {
            property.setXAuto(false);
            property.setXLower(0.0);
            property.setXUpper(Math.min(6.0, rmax));
            property.setXTick(Math.min(1.0, rmax));
        }

        // Starting at -0.999 keeps the lower bound at -1.0 or below. Only every 10th point
        // (indexes 0, 10, 20, ...) is scanned for the minimum across all pairs.
        double vmin = -0.999;
        int numPair = this.potentialData.numPairs();
        int numData = this.potentialData.numPoints();
        for (int i = 0; i < numData; i = i + 10) {
            for (int iPair = 0; iPair < numPair; iPair++) {
                double v = this.potentialData.getV(i, iPair);
                vmin = Math.min(vmin, v);
            }
        }

        // round the lower bound down to a multiple of 0.5
        vmin = -0.5 * Math.ceil((-vmin + 1.0e-6) / 0.5);
        // Worked rounding: vmin -1.2 gives ceil(2.400002) = 3, so -1.5; the start value -0.999
        // gives ceil(1.998002) = 2, so -1.0. The 1.0e-6 pushes an exact multiple such as -1.0 down
        // one step, to -1.5. The upper bound is fixed at 1.0.
        property.setYAuto(false);
        property.setYLower(vmin);
        property.setYUpper(1.0);
        property.setYTick(0.5);

        // Series are added in pair index order, the same order reloadPotentialData adds chart
        // series, with "???" standing in for a missing or empty pair name.
        int numPairs = this.potentialData.numPairs();
        for (int iPair = 0; iPair < numPairs; iPair++) {
            String name = this.potentialData.getPairName(iPair);
            if (name == null || name.isEmpty()) {
                name = "???";
            }

            SeriesProperty seriesProperty = new SeriesProperty();
            seriesProperty.setName(name);
            seriesProperty.setColor(getColor(iPair));
            seriesProperty.setDash(0);
            seriesProperty.setWithSymbol(false);
            seriesProperty.setWidth(1.0);

            property.addSeries(seriesProperty);
        }

        return property;
    }

    /**
     * Pair indexes 0 to 9 map straight to COLORS; later indexes get a random RGB color, so their
     * colors can differ between calls.
     */
    private String getColor(int iPair) {
        if (iPair < COLORS.length) {
            return COLORS[iPair];
        }

        // beyond the fixed palette, pick a random color
        double r = Math.random();
        double g = Math.random();
        double b = Math.random();
        Color color = Color.color(r, g, b);
        // JavaFX Color.toString gives a form like 0xrrggbbaa; replacing 0x with # yields a
        // CSS-style hex string, with black as the fallback for null.
        String strColor = color == null ? null : color.toString();
        strColor = strColor == null ? "black" : strColor.replaceAll("0x", "#");
        return strColor;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        if (xyChart == null) {
            return;
        }

        // Data is reloaded first, then the chart is cleared on every call and refilled only when
        // cached data exists, which may be data kept from an earlier successful load.
        this.createPotentialData();

        xyChart.getData().clear();

        if (this.potentialData != null) {
            this.reloadPotentialData(xyChart, this.potentialData);
        }
    }

    /**
     * Adds one empty series per pair to the chart right away and fills its points later on the
     * JavaFX application thread. It returns early when there are no pairs or no points.
     */
    @SuppressWarnings("unchecked")
    private void reloadPotentialData(XYChart<Number, Number> xyChart, NNPPotentialData potentialData) {
        if (xyChart == null) {
            return;
        }

        if (potentialData == null) {
            return;
        }

        int numPairs = potentialData.numPairs();
        if (numPairs < 1) {
            return;
        }

        int numData = potentialData.numPoints();
        if (numData < 1) {
            return;
        }

        for (int iPair = 0; iPair < numPairs; iPair++) {
            // Effectively final copy of the loop index, so the lambdas can capture it.
            int pair = iPair;
            XYChart.Series<Number, Number> series = new XYChart.Series<Number, Number>();

            // Queued for the JavaFX application thread; the points for this series are built and
            // added there, not inside this loop.
            Platform.runLater(() -> {
                List<Integer> indexList = new ArrayList<Integer>();
                for (int i = 0; i < numData; i++) {
                    indexList.add(i);
                }
                Integer[] indexes = indexList.toArray(new Integer[indexList.size()]);

                List<XYChart.Data<Number, Number>> dataList = new ArrayList<XYChart.Data<Number, Number>>();

                // Each index yields one point (r, v) for this pair. Threads finish in no set
                // order, so adds are locked on dataList and the list is sorted afterwards.
                Parallel<Integer, Object> parallel = new SimpleParallel<Integer, Object>(indexes);
                parallel.setNumThreads(NUM_LOADING_THREADS);
                parallel.forEach(index -> {
                    double r = potentialData.getR(index);
                    double v = potentialData.getV(index, pair);

                    XYChart.Data<Number, Number> xyData = new XYChart.Data<Number, Number>(r, v);

                    synchronized (dataList) {
                        dataList.add(xyData);
                    }

                    return null;
                });

                this.sortDataList(dataList);

                // All points go in with one call, in ascending r.
                series.getData().addAll(dataList);
            });

            xyChart.getData().add(series);
        }
    }

    /**
     * Lists of fewer than two entries are left as they are. Sorts by x ascending and puts null
     * entries or null x values at the end; entries with equal x keep their relative order, since
     * List.sort is stable.
     */
    private void sortDataList(List<XYChart.Data<Number, Number>> dataList) {
        if (dataList == null) {
            return;
        } else if (dataList.size() < 2) {
            return;
        }

        dataList.sort((data1, data2) -> {
            Number x1 = data1 == null ? null : data1.getXValue();
            Number x2 = data2 == null ? null : data2.getXValue();
            if (x1 == null && x2 == null) {
                return 0;
            } else if (x1 == null) {
                return 1;
            } else if (x2 == null) {
                return -1;
            } else {
                double d1 = x1.doubleValue();
                double d2 = x2.doubleValue();
                if (d1 < d2) {
                    return -1;
                } else if (d1 > d2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

}
