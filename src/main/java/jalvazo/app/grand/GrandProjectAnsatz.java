/*
 * Holds one snapshot of the project view layout: the viewer and editor pane nodes, whether the
 * editor pane sits in the movable editor holder, and the graphic and disable state of the viewer
 * and editor buttons. GrandAppModeTool fills it field by field when a mode is left and reads every
 * field back when that mode returns. All fields start as null nodes and false flags until the
 * first store.
 */
package jalvazo.app.grand;

import javafx.scene.Node;

public final class GrandProjectAnsatz {

    private Node viewerPaneNode;
    private Node viewerMenuGraphic;
    private boolean viewerMenuDisable;

    private Node editorPaneNode;
    /**
     * True when the editor node was held by the controller's movable editor holder, not placed
     * directly in the project pane's right slot.
     */
    private boolean editorPaneMobile;
    private Node editorMenuGraphic;
    private boolean editorMenuDisable;

    /**
     * On a final class the protected constructor still gives package access, so only code in
     * jalvazo.app.grand can create snapshots.
     */
    protected GrandProjectAnsatz() {
        this.viewerPaneNode = null;
        this.viewerMenuGraphic = null;
        this.viewerMenuDisable = false;

        this.editorPaneNode = null;
        this.editorPaneMobile = false;
        this.editorMenuGraphic = null;
        this.editorMenuDisable = false;
    }

    protected Node getViewerPaneNode() {
        return viewerPaneNode;
    }

    protected void setViewerPaneNode(Node viewerPaneNode) {
        this.viewerPaneNode = viewerPaneNode;
    }

    protected Node getViewerMenuGraphic() {
        return viewerMenuGraphic;
    }

    protected void setViewerMenuGraphic(Node viewerMenuGraphic) {
        this.viewerMenuGraphic = viewerMenuGraphic;
    }

    protected boolean isViewerMenuDisable() {
        return viewerMenuDisable;
    }

    protected void setViewerMenuDisable(boolean viewerMenuDisable) {
        this.viewerMenuDisable = viewerMenuDisable;
    }

    protected Node getEditorPaneNode() {
        return editorPaneNode;
    }

    protected void setEditorPaneNode(Node editorPaneNode) {
        this.editorPaneNode = editorPaneNode;
    }

    protected boolean isEditorPaneMobile() {
        return editorPaneMobile;
    }

    protected void setEditorPaneMobile(boolean editorPaneMobile) {
        this.editorPaneMobile = editorPaneMobile;
    }

    protected Node getEditorMenuGraphic() {
        return editorMenuGraphic;
    }

    protected void setEditorMenuGraphic(Node editorMenuGraphic) {
        this.editorMenuGraphic = editorMenuGraphic;
    }

    protected boolean isEditorMenuDisable() {
        return editorMenuDisable;
    }

    protected void setEditorMenuDisable(boolean editorMenuDisable) {
        this.editorMenuDisable = editorMenuDisable;
    }

} // end GrandProjectAnsatz
