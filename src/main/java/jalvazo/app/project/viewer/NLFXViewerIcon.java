package jalvazo.app.project.viewer;

import jalvazo.com.svg.SVGLibrary;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

// the badge of a calculation kind at the top of a project's menu
public class NLFXViewerIcon extends Label {

	private static final double ICON_SIZE = 20.0;

	// colours of the text and icon, the background and the border
	public static String getColorStyle(String textColor, String backColor, String borderColor) {
		return "-nl-icon-color: " + textColor + "; -fx-text-fill: -nl-icon-color; -fx-background-color: " + backColor
				+ "; -fx-border-color: " + borderColor + "; -fx-font-weight: bold";
	}

	protected NLFXViewerIcon(SVGLibrary.SVGData svgData, String text, String style) {
		super(text, SVGLibrary.getGraphic(svgData, ICON_SIZE, "-fx-fill: -nl-icon-color"));
		this.setPadding(new Insets(4.0, 8.0, 4.0, 8.0));
		this.setMaxWidth(Double.MAX_VALUE);
		if (style != null) {
			this.setStyle(style);
		}
	}
}
