/*
 * Saves and reapplies the viewer and editor layout that belongs to one application mode, so that a
 * mode switch in the controller can bring back what that mode last showed. storeAppMode copies the
 * controller's viewer pane, its editor pane with the mobile flag, and the graphic and disable
 * state of both buttons into a GrandProjectAnsatz that is created on first use. restoreAppMode
 * writes that copy back into the controller. Callbacks passed to restoreAppMode stay on the tool
 * and fire on later store and restore calls. Until a store has run, restore returns false so the
 * caller builds the mode's view itself.
 */
package jalvazo.app.grand;

import javafx.scene.Node;
import javafx.scene.control.Button;

public abstract class GrandAppModeTool<M extends GrandAppMode> {

    protected NLFXGrandProjectControllerBase<?, M, ?> controller;
    protected M appMode;

    /**
     * Callbacks registered through restoreAppMode. They are null until a caller supplies one and
     * are kept across later mode switches.
     */
    private GrandAppModeStored<M> appModeStored;
    private GrandAppModeRestored<M> appModeRestored;

    /**
     * Layout last saved for this mode. It is null until storeAppMode first runs, and
     * restoreAppMode succeeds only once it exists.
     */
    private GrandProjectAnsatz projectAnsatz;

    protected GrandAppModeTool(NLFXGrandProjectControllerBase<?, M, ?> controller, M appMode) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        if (appMode == null) {
            throw new IllegalArgumentException("appMode is null.");
        }

        this.controller = controller;
        this.appMode = appMode;

        this.appModeStored = null;
        this.appModeRestored = null;

        this.projectAnsatz = null;
    }

    /**
     * Runs while this tool's mode is being left. nextAppMode is only passed on to the stored
     * callback. The snapshot object is reused, so each store overwrites the one before.
     */
    protected final void storeAppMode(M nextAppMode) {
        if (this.projectAnsatz == null) {
            this.projectAnsatz = new GrandProjectAnsatz();
        }

        Button viewerButton = this.controller.peekViewerButton();
        Button editorButton = this.controller.peekEditorButton();

        Node viewerPaneNode = this.controller.getViewerPane();
        this.projectAnsatz.setViewerPaneNode(viewerPaneNode);

        // A missing button is saved as no graphic and not disabled; restore skips the button again
        // if it is still missing then.
        Node viewerMenuGraphic = viewerButton == null ? null : viewerButton.getGraphic();
        this.projectAnsatz.setViewerMenuGraphic(viewerMenuGraphic);

        boolean viewerMenuDisable = viewerButton == null ? false : viewerButton.isDisable();
        this.projectAnsatz.setViewerMenuDisable(viewerMenuDisable);

        Node editorPaneNode = this.controller.getEditorPane();
        this.projectAnsatz.setEditorPaneNode(editorPaneNode);

        boolean editorPaneMobile = this.controller.isEditorPaneMobile();
        this.projectAnsatz.setEditorPaneMobile(editorPaneMobile);

        Node editorMenuGraphic = editorButton == null ? null : editorButton.getGraphic();
        this.projectAnsatz.setEditorMenuGraphic(editorMenuGraphic);

        boolean editorMenuDisable = editorButton == null ? false : editorButton.isDisable();
        this.projectAnsatz.setEditorMenuDisable(editorMenuDisable);

        // The callback runs after the snapshot is complete, so it can change the controller's
        // panes without altering what was saved.
        if (this.appModeStored != null) {
            this.appModeStored.onAppModeStored(nextAppMode);
        }
    }

    /**
     * Callbacks are recorded before the snapshot check, so even the first entry into a mode, which
     * returns false, arms them for later calls. A null argument keeps the callback already held.
     */
    protected final boolean restoreAppMode(M prevAppMode, GrandAppModeStored<M> appModeStored,
            GrandAppModeRestored<M> appModeRestored) {
        if (appModeStored != null) {
            this.appModeStored = appModeStored;
        }

        if (appModeRestored != null) {
            this.appModeRestored = appModeRestored;
        }

        // False means nothing was saved yet for this mode.
        if (this.projectAnsatz == null) {
            return false;
        }

        Button viewerButton = this.controller.peekViewerButton();
        Button editorButton = this.controller.peekEditorButton();

        Node viewerPaneNode = this.projectAnsatz.getViewerPaneNode();
        this.controller.setViewerPane(viewerPaneNode);

        Node viewerMenuGraphic = this.projectAnsatz.getViewerMenuGraphic();
        if (viewerButton != null) {
            viewerButton.setGraphic(viewerMenuGraphic);
        }

        boolean viewerMenuDisable = this.projectAnsatz.isViewerMenuDisable();
        if (viewerButton != null) {
            viewerButton.setDisable(viewerMenuDisable);
        }

        Node editorPaneNode = this.projectAnsatz.getEditorPaneNode();
        boolean editorPaneMobile = this.projectAnsatz.isEditorPaneMobile();
        // The saved mobile flag decides whether the controller puts the editor node into its
        // movable holder or straight into the right slot.
        this.controller.setEditorPane(editorPaneNode, editorPaneMobile);

        Node editorMenuGraphic = this.projectAnsatz.getEditorMenuGraphic();
        if (editorButton != null) {
            editorButton.setGraphic(editorMenuGraphic);
        }

        boolean editorMenuDisable = this.projectAnsatz.isEditorMenuDisable();
        if (editorButton != null) {
            editorButton.setDisable(editorMenuDisable);
        }

        // The callback runs after every saved value is back in place. The true result then tells
        // the caller to skip rebuilding the view.
        if (this.appModeRestored != null) {
            this.appModeRestored.onAppModeRestored(prevAppMode);
        }

        return true;
    }

} // end GrandAppModeTool
