/*
 * Plots the trained NNP's values for the test data against their reference values. These are read
 * from the project's tested file for one extension, either locally or through the project's SSH
 * server. reloadData parses all pairs and sorts them by reference. It then adds a diagonal
 * spanning the smallest to largest value and stacks a note with the RMSE. getCalculationID changes
 * with the test count and whether a test is running, which prompts a redraw.
 */
package jalvazo.app.project.viewer.result.nnp.graph.tested;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.io.LivingReader;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.chart.XYChart;

// the values the trained NNP gives for the test data against their reference values, read from "tested.nnp.<ext>"
public final class NNPFXTestedViewerController extends NLFXGraphViewerController {

    private NNPProject project;

    private String ext;

    private String name;

    private String unit;

    public NNPFXTestedViewerController(NLFXProjectController projectController, NNPProject project, String ext,
            String name, String unit) {
        super(projectController, Pos.TOP_LEFT);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.ext = ext;
        this.name = name;
        this.unit = unit;
    }

    /**
     * Builds the tracked file from the local folder and sets the remote folder as its parent
     * there. The factory then gives a Filoide on the project's SSH server. The charge button uses
     * this same method, so both check the same file.
     */
    static Filoide getFiloide(NNPProject project, String ext) {
        TrackedFile file = new TrackedFile(project.getDirectoryPath(), project.getTestedFileName(ext));
        file.setParentForRemote(project.getDirectoryPathForRemote());
        return FiloideFactory.getInstance().getFiloide(file, NLFXResultButton.createSSHServer(project));
    }

    // pairs of the reference and the NNP value
    private List<double[]> readValues() {
        List<double[]> values = new ArrayList<>();
        Filoide filoide = getFiloide(this.project, this.ext);
        if (filoide == null || !filoide.isFile()) {
            return values;
        }

        try (LivingReader reader = new LivingReader(filoide)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] items = line.trim().split("\\s+");
                // Lines with fewer than two whitespace-separated items, or starting with "#", are
                // skipped, and items after the second are ignored. Example: "  1.20  1.18  x"
                // gives the pair (1.20, 1.18).
                if (items.length < 2 || items[0].startsWith("#")) {
                    continue;
                }
                try {
                    values.add(new double[] { Double.parseDouble(items[0]), Double.parseDouble(items[1]) });
                } catch (NumberFormatException e) {
                    // A line whose first two items are not numbers is dropped, and reading goes
                    // on.
                    continue;
                }
            }
        } catch (IOException e) {
            // On an I/O error the pairs read so far are still returned.
            e.printStackTrace();
        }

        return values;
    }

    @Override
    protected int getCalculationID() {
        NNPProjectStatus status = this.project.getProperty().getStatus();
        // Example: test count 3 gives 7 while testing and 6 once done; doubling keeps the running
        // flag in the low bit, so each count and state pair gets its own ID.
        return status == null ? 0 : 2 * status.getTestCount() + (status.isCalculatingTest() ? 1 : 0);
    }

    @Override
    protected GraphProperty createProperty() {
        GraphProperty property = new GraphProperty();
        property.setTitle(this.name + " of test data");
        property.setXLabel("Reference / " + this.unit);
        property.setYLabel("NNP / " + this.unit);

        SeriesProperty tested = new SeriesProperty();
        tested.setName("Test data");
        tested.setColor("red");
        tested.setWithSymbol(true);
        tested.setWidth(0.0);
        property.addSeries(tested);

        SeriesProperty diagonal = new SeriesProperty();
        diagonal.setName("NNP = Reference");
        diagonal.setColor("gray");
        diagonal.setDash(4);
        diagonal.setWithSymbol(false);
        diagonal.setWidth(1.0);
        property.addSeries(diagonal);

        return property;
    }

    @Override
    protected void reloadData(XYChart<Number, Number> xyChart) {
        if (xyChart == null) {
            return;
        }

        xyChart.getData().clear();
        List<double[]> values = this.readValues();
        if (values.isEmpty()) {
            return;
        }

        // Sorting by reference lays the points out along x; min and max below span both columns so
        // the diagonal reaches every point.
        values.sort((value1, value2) -> Double.compare(value1[0], value2[0]));
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double sum = 0.0;
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        for (double[] value : values) {
            series.getData().add(new XYChart.Data<>(value[0], value[1]));
            min = Math.min(min, Math.min(value[0], value[1]));
            max = Math.max(max, Math.max(value[0], value[1]));
            // Squared errors are summed for the note's sqrt(sum / n). Example: pairs (1, 1.1) and
            // (2, 1.8) give sum 0.05, and sqrt(0.025) prints as 1.5811e-01.
            sum += (value[1] - value[0]) * (value[1] - value[0]);
        }
        xyChart.getData().add(series);

        XYChart.Series<Number, Number> diagonal = new XYChart.Series<>();
        diagonal.getData().add(new XYChart.Data<>(min, min));
        diagonal.getData().add(new XYChart.Data<>(max, max));
        xyChart.getData().add(diagonal);

        // Locale.ROOT keeps the decimal point the same in every locale; the list is non-empty
        // here, so the division is never by zero.
        this.stackNode(this.getNote(String.format(Locale.ROOT, "RMSE = %.4e %s", Math.sqrt(sum / values.size()), this.unit)),
                Pos.BOTTOM_RIGHT);
    }
}
