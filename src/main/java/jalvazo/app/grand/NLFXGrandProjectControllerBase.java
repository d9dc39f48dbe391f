/*
 * Adds a current application mode, with one GrandAppModeTool per mode, to the grand project
 * controller. setAppMode saves the outgoing mode's layout through its tool, switches the mode,
 * then tries to restore the incoming mode's saved layout. Only when the incoming mode has no tool
 * or no saved layout does onAppModeUpdated run, so the subclass can build the view. Both buttons
 * pass presses to subclass hooks with the mode current at press time.
 */
package jalvazo.app.grand;

import jalvazo.app.NLFXMainController;
import jalvazo.project.grand.GrandProject;

import java.util.Map;

import javafx.scene.control.Button;

public abstract class NLFXGrandProjectControllerBase<P extends GrandProject, M extends GrandAppMode,
        T extends GrandAppModeTool<M>> extends NLFXGrandProjectController {

    private P project;

    private M appMode;
    private Map<M, T> appModeTools;

    protected NLFXGrandProjectControllerBase(NLFXMainController mainController, P project) {
        super(mainController);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;

        // Both hooks run from this constructor before subclass constructors, so they cannot rely
        // on subclass instance fields. The map must be non-null because setAppMode and
        // getAppModeTool look modes up without checking it.
        this.appMode = this.initializeAppMode();
        this.appModeTools = this.initializeAppModeTools();
    }

    public final P getProject() {
        return this.project;
    }

    protected abstract M initializeAppMode();

    protected abstract Map<M, T> initializeAppModeTools();

    @Override
    protected final void setupViewerButton() {
        super.setupViewerButton();

        Button viewerButton = this.peekViewerButton();
        if (viewerButton != null) {
            // The lambda reads the field when the button is pressed, so it always passes the
            // current mode rather than the one at setup.
            viewerButton.setOnAction(event -> {
                this.onViewerButtonPressed(this.appMode);
            });
        }
    }

    protected abstract void onViewerButtonPressed(M appMode);

    @Override
    protected void setupEditorButton() {
        super.setupEditorButton();

        Button editorButton = this.peekEditorButton();
        if (editorButton != null) {
            editorButton.setOnAction(event -> {
                this.onEditorButtonPressed(this.appMode);
            });
        }
    }

    protected abstract void onEditorButtonPressed(M appMode);

    public final M getAppMode() {
        return this.appMode;
    }

    public final void setAppMode(M appMode) {
        this.setAppMode(appMode, null, null);
    }

    /**
     * Switching from mode A to B first has A's tool save with next mode B. B's tool then restores
     * with previous mode A, and onAppModeUpdated is skipped if that restore succeeds. The
     * callbacks reach only B's tool.
     */
    public final void setAppMode(M appMode,
            GrandAppModeStored<M> appModeStored, GrandAppModeRestored<M> appModeRestored) {
        // A null mode or the mode already current leaves everything unchanged, and no callback
        // fires.
        if (appMode == null) {
            return;

        } else if (appMode == this.appMode) {
            return;
        }

        // Saving happens before the field changes, so the snapshot holds the outgoing mode's view.
        T prevAppModeTool = this.appMode == null ? null : this.appModeTools.get(this.appMode);
        if (prevAppModeTool != null) {
            prevAppModeTool.storeAppMode(appMode);
        }

        M prevAppMode = this.appMode;
        this.appMode = appMode;

        T nextAppModeTool = this.appMode == null ? null : this.appModeTools.get(this.appMode);
        if (nextAppModeTool != null) {
            if (nextAppModeTool.restoreAppMode(prevAppMode, appModeStored, appModeRestored)) {
                return;
            }
        }

        // Reached when B has no tool or nothing saved yet, such as the first time B is entered.
        this.onAppModeUpdated(this.appMode);
    }

    protected abstract void onAppModeUpdated(M appMode);

    protected final T getAppModeTool(M appMode) {
        return appMode == null ? null : this.appModeTools.get(appMode);
    }

} // end NLFXGrandProjectControllerBase
