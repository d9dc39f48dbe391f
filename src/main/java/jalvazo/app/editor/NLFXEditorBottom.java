/*
 * Wraps an editor node in a pane loaded from NLFXEditorBottom.fxml. Dragging a region on the
 * pane's left edge sets its preferred width, which is always clamped between zero and an upper
 * width that is unbounded by default.
 */
package jalvazo.app.editor;

import jalvazo.app.NLFXMainController;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

// the ground of an editor pane at the right of a tab: its width is dragged at its left edge, up to an upper width
public class NLFXEditorBottom {

	private Node node;

	private double upperWidth;

	@FXML
	private BorderPane bottomPane;

	@FXML
	private Region dragRegion;

	public NLFXEditorBottom(NLFXMainController mainController) throws IOException {
		if (mainController == null) {
			throw new IllegalArgumentException("mainController is null.");
		}

		this.upperWidth = Double.MAX_VALUE;

		FXMLLoader loader = new FXMLLoader(NLFXEditorBottom.class.getResource("NLFXEditorBottom.fxml"));
		loader.setController(this);
		// With this object as the controller, loading injects bottomPane and dragRegion, which the
		// next lines need.
		this.node = loader.load();

		this.dragRegion.setCursor(Cursor.H_RESIZE);
		// The event's x is relative to the drag region at the left edge, so dragging 20 px left (x
		// = -20) turns a width of 300 into 320.
		this.dragRegion.setOnMouseDragged(event -> this.setWidth(this.bottomPane.getWidth() - event.getX()));
	}

	public Node getNode() {
		return this.node;
	}

	public void setEditorPane(Node editorPane) {
		this.bottomPane.setCenter(editorPane);
	}

	public Node getEditorPane() {
		return this.bottomPane.getCenter();
	}

	public void setUpperWidth(double upperWidth) {
		this.upperWidth = upperWidth;
		// Lowering the limit below the current width shrinks the pane to the limit at once.
		if (this.bottomPane.getPrefWidth() > upperWidth) {
			this.setWidth(upperWidth);
		}
	}

	public void setWidth(double width) {
		this.bottomPane.setPrefWidth(Math.max(0.0, Math.min(width, this.upperWidth)));
	}
}
