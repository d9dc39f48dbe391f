package jalvazo.app.project.viewer.result.graph;

// how a series of a graph is drawn: name, color (CSS), dash length (0: solid), symbols and line width
public class SeriesProperty {

    private String name = null;

    private String color = "black";

    private int dash = 0;

    private boolean withSymbol = true;

    private double width = 1.0;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDash(int dash) {
        this.dash = dash;
    }

    public boolean isWithSymbol() {
        return this.withSymbol;
    }

    public void setWithSymbol(boolean withSymbol) {
        this.withSymbol = withSymbol;
    }

    public double getWidth() {
        return this.width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    // the CSS of the line
    public String toLineStyle() {
        return "-fx-stroke: " + this.color + "; -fx-stroke-width: " + this.width
                + (this.dash > 0 ? "; -fx-stroke-dash-array: " + this.dash + " " + this.dash : "");
    }
}
