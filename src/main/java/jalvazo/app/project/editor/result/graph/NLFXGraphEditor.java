/*
 * Builds a form over the GraphProperty of a graph viewer's controller and writes the edited values
 * back when Apply is pressed. getNode rebuilds the grid from the controller's current property
 * each time it is called, reloading the controller first if it has no property yet. addField and
 * addCheck each add one label and control row, and both advance the shared row counter. The Apply
 * handler fetches the controller's property again, copies every control into it, keeps the current
 * value where a number cannot be parsed, and then calls saveProperty.
 */
package jalvazo.app.project.editor.result.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.graph.GraphProperty;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.app.project.viewer.result.graph.SeriesProperty;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

// the settings of a graph (title, axes, series); Apply draws the graph with them and keeps them
public class NLFXGraphEditor extends NLFXResultEditor<NLFXGraphViewer<?>> {

    /**
     * The same grid is reused by every getNode call and cleared before each rebuild.
     */
    private GridPane grid;

    /**
     * Next free grid row: reset to 0 on each rebuild and advanced by every row that is added.
     */
    private int row;

    public NLFXGraphEditor(NLFXProjectController projectController, NLFXGraphViewer<?> graphViewer) {
        super(projectController, graphViewer);

        this.grid = new GridPane();
        this.grid.setHgap(6.0);
        this.grid.setVgap(4.0);
    }

    @Override
    public Node getNode() {
        // Rebuilding here picks up any property change made since the last call.
        this.setupGrid();
        return new ScrollPane(this.grid);
    }

    private void setupGrid() {
        NLFXGraphViewerController controller = this.resultViewer.getController();
        // The controller is reloaded only when it has no property yet.
        if (controller.getProperty() == null) {
            controller.reload();
        }

        GraphProperty property = controller.getProperty();
        this.grid.getChildren().clear();
        this.row = 0;
        // If there is still no property, the grid stays empty and no Apply button is added.
        if (property == null) {
            return;
        }

        TextField title = this.addField("Title", property.getTitle());
        TextField xLabel = this.addField("X label", property.getXLabel());
        CheckBox xAuto = this.addCheck("X auto", property.isXAuto());
        TextField xLower = this.addField("X lower", Double.toString(property.getXLower()));
        TextField xUpper = this.addField("X upper", Double.toString(property.getXUpper()));
        TextField xTick = this.addField("X tick", Double.toString(property.getXTick()));
        TextField yLabel = this.addField("Y label", property.getYLabel());
        CheckBox yAuto = this.addCheck("Y auto", property.isYAuto());
        TextField yLower = this.addField("Y lower", Double.toString(property.getYLower()));
        TextField yUpper = this.addField("Y upper", Double.toString(property.getYUpper()));
        TextField yTick = this.addField("Y tick", Double.toString(property.getYTick()));

        // The controls for each series are stored at that series' index, so Apply can match them
        // by position.
        int numSeries = property.numSeries();
        TextField[] colors = new TextField[numSeries];
        TextField[] widths = new TextField[numSeries];
        CheckBox[] symbols = new CheckBox[numSeries];
        for (int i = 0; i < numSeries; i++) {
            SeriesProperty series = property.getSeries(i);
            // The series heading spans both columns.
            this.grid.add(new Label("Series: " + series.getName()), 0, this.row++, 2, 1);
            colors[i] = this.addField("Color", series.getColor());
            widths[i] = this.addField("Width", Double.toString(series.getWidth()));
            symbols[i] = this.addCheck("Symbols", series.isWithSymbol());
        }

        Button applyButton = new Button("Apply");
        applyButton.setOnAction(event -> {
            // The property is fetched again when the button is clicked, and series are matched by
            // index up to the count taken when the form was built; a missing series is skipped.
            GraphProperty shown = controller.getProperty();
            shown.setTitle(title.getText());
            shown.setXLabel(xLabel.getText());
            shown.setXAuto(xAuto.isSelected());
            // Text that cannot be parsed keeps the old bound: "abc" in X lower leaves getXLower()
            // unchanged.
            shown.setXLower(toDouble(xLower, shown.getXLower()));
            shown.setXUpper(toDouble(xUpper, shown.getXUpper()));
            shown.setXTick(toDouble(xTick, shown.getXTick()));
            shown.setYLabel(yLabel.getText());
            shown.setYAuto(yAuto.isSelected());
            shown.setYLower(toDouble(yLower, shown.getYLower()));
            shown.setYUpper(toDouble(yUpper, shown.getYUpper()));
            shown.setYTick(toDouble(yTick, shown.getYTick()));
            for (int i = 0; i < numSeries; i++) {
                SeriesProperty series = shown.getSeries(i);
                if (series == null) {
                    continue;
                }
                // A blank colour field keeps the current colour; any other text is stored trimmed.
                series.setColor(colors[i].getText().trim().isEmpty() ? series.getColor() : colors[i].getText().trim());
                series.setWidth(toDouble(widths[i], series.getWidth()));
                series.setWithSymbol(symbols[i].isSelected());
            }
            // The property is saved once, after all of its values have been set.
            controller.saveProperty();
        });
        this.grid.add(applyButton, 1, this.row++);
    }

    private TextField addField(String name, String value) {
        // A null value shows as an empty field.
        TextField field = new TextField(value == null ? "" : value);
        field.setPrefColumnCount(12);
        this.grid.add(new Label(name), 0, this.row);
        this.grid.add(field, 1, this.row++);
        return field;
    }

    private CheckBox addCheck(String name, boolean value) {
        CheckBox check = new CheckBox();
        check.setSelected(value);
        this.grid.add(new Label(name), 0, this.row);
        this.grid.add(check, 1, this.row++);
        return check;
    }

    /**
     * Parses the trimmed text, so " 2.5 " gives 2.5 while "" or "x" gives defValue;
     * Double.parseDouble also accepts "NaN" and "Infinity".
     */
    private static double toDouble(TextField field, double defValue) {
        try {
            return Double.parseDouble(field.getText().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
