/*
 * reads and writes the settings of one XY graph as pretty-printed UTF-8 JSON through Gson, which
 * maps each private field to a key of the same name. readFile gives null when there is no regular
 * file, so a graph without a saved file keeps its defaults, and it turns a Gson parse error into
 * an IOException. takeSettings lets a freshly made property take the user's title, labels, axis
 * settings and series styles from a saved or shown one. The series list is matched to the chart's
 * series by index.
 */
package jalvazo.app.project.viewer.result.graph;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

// the settings of a graph: title, axes (automatic, or lower/upper bounds and tick) and series;
// kept as JSON in a file of the project folder (.nanolabo.graph.*)
public class GraphProperty {

    /**
     * one shared Gson instance serves both reading and writing; pretty printing keeps the saved
     * file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * a null file, a missing file and a directory all give null rather than an exception, and
     * takeSettings treats that null as nothing to take.
     */
    public static GraphProperty readFile(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, GraphProperty.class);
        } catch (JsonParseException e) {
            // JsonParseException is unchecked; wrapping it means callers such as the graph
            // controller only need to catch IOException.
            throw new IOException(e);
        }
    }

    /**
     * Files.newBufferedWriter creates the file or truncates an existing one, so each save replaces
     * the whole file. Field names are the JSON keys, so renaming a field means older files' values
     * for it are ignored on read.
     */
    public void writeFile(File file) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        }
    }

    private String title = null;

    private String xLabel = null;

    private String yLabel = null;

    /**
     * when true, the axis ranges itself and xLower, xUpper and xTick are not applied.
     */
    private boolean xAuto = true;

    private double xLower = 0.0;

    private double xUpper = 1.0;

    /**
     * a tick of zero or less is not used as it stands; the controller then takes a fifth of the
     * range.
     */
    private double xTick = 0.1;

    private boolean yAuto = true;

    private double yLower = 0.0;

    private double yUpper = 1.0;

    private double yTick = 0.1;

    /**
     * entry i styles the i-th series of the chart; entries past the chart's series count are
     * unused.
     */
    private List<SeriesProperty> series = new ArrayList<>();

    // the settings that a user may change, taken from the saved ones (series by their order)
    public void takeSettings(GraphProperty saved) {
        // with nothing saved, the values set by createProperty stay as they are.
        if (saved == null) {
            return;
        }

        this.title = saved.title;
        this.xLabel = saved.xLabel;
        this.yLabel = saved.yLabel;
        this.xAuto = saved.xAuto;
        this.xLower = saved.xLower;
        this.xUpper = saved.xUpper;
        this.xTick = saved.xTick;
        this.yAuto = saved.yAuto;
        this.yLower = saved.yLower;
        this.yUpper = saved.yUpper;
        this.yTick = saved.yTick;
        // only indexes present in both lists are taken, and null saved entries are skipped. With 1
        // series here and 3 saved, only index 0 is replaced; with 3 here and 1 saved, indexes 1
        // and 2 keep their defaults. The saved SeriesProperty object itself is put in, so both
        // properties then share it.
        for (int i = 0; i < this.series.size() && saved.series != null && i < saved.series.size(); i++) {
            if (saved.series.get(i) != null) {
                this.series.set(i, saved.series.get(i));
            }
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getXLabel() {
        return this.xLabel;
    }

    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public String getYLabel() {
        return this.yLabel;
    }

    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public boolean isXAuto() {
        return this.xAuto;
    }

    public void setXAuto(boolean xAuto) {
        this.xAuto = xAuto;
    }

    public double getXLower() {
        return this.xLower;
    }

    public void setXLower(double xLower) {
        this.xLower = xLower;
    }

    public double getXUpper() {
        return this.xUpper;
    }

    public void setXUpper(double xUpper) {
        this.xUpper = xUpper;
    }

    public double getXTick() {
        return this.xTick;
    }

    public void setXTick(double xTick) {
        this.xTick = xTick;
    }

    public boolean isYAuto() {
        return this.yAuto;
    }

    public void setYAuto(boolean yAuto) {
        this.yAuto = yAuto;
    }

    public double getYLower() {
        return this.yLower;
    }

    public void setYLower(double yLower) {
        this.yLower = yLower;
    }

    public double getYUpper() {
        return this.yUpper;
    }

    public void setYUpper(double yUpper) {
        this.yUpper = yUpper;
    }

    public double getYTick() {
        return this.yTick;
    }

    public void setYTick(double yTick) {
        this.yTick = yTick;
    }

    public void addSeries(SeriesProperty seriesProperty) {
        // null series are dropped, so no index in the list ever holds null from this method.
        if (seriesProperty != null) {
            this.series.add(seriesProperty);
        }
    }

    public int numSeries() {
        return this.series.size();
    }

    public SeriesProperty getSeries(int index) {
        // an index outside the list gives null, and setupSeries skips such a series.
        return index < 0 || index >= this.series.size() ? null : this.series.get(index);
    }
}
