/*
 * Makes JavaFX icons from a fixed set of SVG path texts. Each SVGData constant holds path data
 * drawn on a 24 by 24 grid. getGraphic builds an SVGPath from that data, styles it, and scales it
 * together with a transparent 24 by 24 frame. The icon therefore takes size by size however much
 * of the grid its path covers.
 */
package jalvazo.com.svg;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

// icons drawn as SVG paths on a 24x24 square.
public final class SVGLibrary {

    /**
     * The side of the grid that every path is written for; the scale factor is size divided by
     * this.
     */
    private static final double BASE_SIZE = 24.0;

    /**
     * Several constants are made of more than one subpath; with the even-odd fill rule set in
     * getGraphic, an inner subpath, such as the circle in the middle of GEAR, is cut out of the
     * shape around it.
     */
    public enum SVGData {

        MINUS("M4 10.5h16v3H4z"),

        CALCULATOR("M5 2h14v20H5z M7 4v5h10V4z M7 11h2.5v2.5H7z M10.75 11h2.5v2.5h-2.5z M14.5 11H17v2.5h-2.5z"
                + " M7 14.75h2.5v2.5H7z M10.75 14.75h2.5v2.5h-2.5z M14.5 14.75H17v2.5h-2.5z"
                + " M7 18.5h2.5V21H7z M10.75 18.5h2.5V21h-2.5z M14.5 18.5H17V21h-2.5z"),

        GEAR("M19.8 10.1 22.4 10.6 22.4 13.4 19.8 13.9 18.8 16.2 20.3 18.4 18.4 20.3 16.2 18.8 13.9 19.8 13.4 22.4"
                + " 10.6 22.4 10.1 19.8 7.8 18.8 5.6 20.3 3.7 18.4 5.2 16.2 4.2 13.9 1.6 13.4 1.6 10.6 4.2 10.1 5.2 7.8"
                + " 3.7 5.6 5.6 3.7 7.8 5.2 10.1 4.2 10.6 1.6 13.4 1.6 13.9 4.2 16.2 5.2 18.4 3.7 20.3 5.6 18.8 7.8z"
                + " M15.5 12a3.5 3.5 0 1 0 -7 0a3.5 3.5 0 1 0 7 0z"),

        RUN("M7 4l13 8-13 8z"),

        RESULT("M3 20h18v2H3z M5 12h3v7H5z M10.5 6h3v13h-3z M16 9h3v10h-3z"),

        ARROW_LEFT("M10 5l-7 7 7 7v-4.5h11v-5H10z"),

        ARROW_ROUND("M12 4a8 8 0 1 0 8 8h-2.5a5.5 5.5 0 1 1 -5.5 -5.5v3l4.5 -4.25 -4.5 -4.25z"),

        INTO("M10 2h4v9h4l-6 7-6-7h4z M3 16h3v3h12v-3h3v6H3z"),

        OUT("M12 2l6 7h-4v8h-4V9H6z M3 16h3v3h12v-3h3v6H3z"),

        SPLIT("M2 5h11v14H2z M15 5h7v14h-7z"),

        COPY("M4 2h11v3H7v11H4z M9 7h11v15H9z M11 9v11h7V9z"),

        VECTOR_DOWN("M6 9h12l-6 7z"),

        VECTOR_RIGHT("M9 6v12l7-6z"),

        ATOMS("M1.5 18a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0z M15.5 18a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0z"
                + " M8.5 5a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0z M9.5 17h5v2h-5z"),

        FILE_TEXT("M5 2h10l4 4v16H5z M7 9h10v1.5H7z M7 13h10v1.5H7z M7 17h7v1.5H7z"),

        BUILD("M12 2l9 5v10l-9 5-9-5V7z M12 4.3 5.5 8 12 11.7 18.5 8z"),

        PALETTE("M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z M6 11a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z"
                + " M10.5 7a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z M15 11a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z"),

        SAVE("M3 3h15l3 3v15H3z M6 5v5h10V5z M7 14h10v5H7z"),

        CAMERA("M2 7h5l2-3h6l2 3h5v13H2z M8 13.5a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z"),

        EDIT("M3 21v-4l11-11 4 4-11 11z M15 5l2-2 4 4-2 2z");

        private final String path;

        private SVGData(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }
    }

    private SVGLibrary() {
    }

    public static Node getGraphic(SVGData svgData, double size, String style) {
        // Same as the four-argument form with no style class.
        return getGraphic(svgData, size, style, null);
    }

    // the icon fills a size x size square; style and styleClass go to the path (e.g. "-fx-fill: red").
    public static Node getGraphic(SVGData svgData, double size, String style, String styleClass) {
        if (svgData == null) {
            // Null data gives no node at all rather than an empty icon.
            return null;
        }

        SVGPath svgPath = new SVGPath();
        svgPath.setContent(svgData.getPath());
        // Even-odd filling makes enclosed subpaths into holes instead of filling them.
        svgPath.setFillRule(FillRule.EVEN_ODD);
        if (style != null) {
            svgPath.setStyle(style);
        }
        if (styleClass != null && !styleClass.isEmpty()) {
            svgPath.getStyleClass().add(styleClass);
        }

        // The transparent frame keeps the Group's bounds at the full square, so an icon whose path
        // covers only part of the grid still takes the same room as the others.
        Rectangle frame = new Rectangle(BASE_SIZE, BASE_SIZE, Color.TRANSPARENT);
        // The pivot is the origin. For example, a size of 16 gives a factor of 16/24, about 0.667,
        // on both axes, so the 24-wide frame becomes 16 wide.
        Scale scale = new Scale(size / BASE_SIZE, size / BASE_SIZE, 0.0, 0.0);
        // The same Scale goes on both nodes, so the path and the frame stay aligned.
        frame.getTransforms().add(scale);
        svgPath.getTransforms().add(scale);

        return new Group(frame, svgPath);
    }
}
