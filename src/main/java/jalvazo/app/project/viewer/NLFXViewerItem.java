/*
 * A menu button with a 16-size SVG icon whose action is a consumer of the project controller; it
 * stays disabled while no action is set.
 */
package jalvazo.app.project.viewer;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.svg.SVGLibrary;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;

// an item of a project's menu; disabled until it has an action
public class NLFXViewerItem extends Button {

	private static final double ICON_SIZE = 16.0;

	private Consumer<NLFXProjectController> onSelected;

	public NLFXViewerItem(SVGLibrary.SVGData svgData, String text) {
		super(text, SVGLibrary.getGraphic(svgData, ICON_SIZE, "-fx-fill: derive(-fx-text-base-color, 20%)"));
		this.onSelected = null;
		this.setMaxWidth(Double.MAX_VALUE);
		this.setAlignment(Pos.CENTER_LEFT);
		this.setDisable(true);
	}

	public void setOnSelected(Consumer<NLFXProjectController> onSelected) {
		this.onSelected = onSelected;
		// Setting a null action disables the button again.
		this.setDisable(onSelected == null);
	}

	/**
	 * The caller supplies the controller; without an action this does nothing.
	 */
	public void select(NLFXProjectController controller) {
		if (this.onSelected != null) {
			this.onSelected.accept(controller);
		}
	}
}
