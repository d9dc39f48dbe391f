/*
 * Holds a sub-project and a controller, both required. showEditor asks the subclass for an editor
 * node and places it in the controller's editor pane in alternative editor mode; if createEditor
 * returns null, nothing is shown.
 */
package jalvazo.app.project.viewer.input;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.SubProject;

import javafx.scene.Node;

// an editor of the input of a calculation other than its text, shown beside the atoms viewer
public abstract class AlternativeEditorAction<P extends SubProject> {

	protected P project;

	protected NLFXProjectController controller;

	protected AlternativeEditorAction(P project, NLFXProjectController controller) {
		if (project == null) {
			throw new IllegalArgumentException("project is null.");
		}

		if (controller == null) {
			throw new IllegalArgumentException("controller is null.");
		}

		this.project = project;
		this.controller = controller;
	}

	public void showEditor() {
		Node editor = this.createEditor(this.controller, this.project);
		if (editor != null) {
			this.controller.showOnEditorPane(AppMode.ALTERNATIVE_EDITOR, editor);
		}
	}

	/**
	 * Called again on every showEditor, so a fresh node is built each time.
	 */
	protected abstract Node createEditor(NLFXProjectController controller, P project);
}
