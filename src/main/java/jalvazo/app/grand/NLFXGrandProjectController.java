/*
 * Base JavaFX controller for a grand project screen, bound to an FXML layout with a project pane,
 * a viewer stack pane, and viewer and editor buttons. It swaps the node in the viewer pane. It
 * puts the editor pane either straight into the project pane's right slot or, when mobile, into an
 * NLFXEditorBottom that is built on first use and sized from the project pane's width. Three FIFO
 * queues of GrandProjectAction are drained in offer order when the screen is shown, hidden or
 * detached, and each drain empties its queue, so every offered action runs once.
 */
package jalvazo.app.grand;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMainController;
import jalvazo.app.editor.NLFXEditorBottom;
import jalvazo.atoms.viewer.AtomsViewerInterface;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public abstract class NLFXGrandProjectController extends NLFXAppController {

    /**
     * Share of the pane width set once as the editor holder's width, the first time a positive
     * width is seen; a 900 px pane gives 300 px.
     */
    private static final double INITIAL_EDITOR_REGION = 1.0 / 3.0;
    /**
     * Share passed to setUpperWidth on every resize; a 1200 px pane gives 600 px.
     */
    private static final double UPPER_EDITOR_REGION = 0.5;

    @FXML
    private BorderPane projectPane;

    @FXML
    private StackPane viewerPane;

    @FXML
    private Button viewerButton;
    @FXML
    private Button editorButton;

    /**
     * True while the editor pane lives in editorBottom. It decides where getEditorPane reads from
     * and is stored as the mode's mobile flag.
     */
    private boolean editorBottoming;
    /**
     * Ensures the initial width is applied only once, so later resizes never reset it.
     */
    private boolean editorBottomInitialized;
    private NLFXEditorBottom editorBottom;

    /**
     * Each queue stays null until its first offer, and draining an absent queue does nothing.
     */
    private Queue<GrandProjectAction> shownActions;
    private Queue<GrandProjectAction> hiddenActions;
    private Queue<GrandProjectAction> detachActions;

    protected NLFXGrandProjectController(NLFXMainController mainController) {
        super(mainController);

        this.editorBottoming = false;
        this.editorBottomInitialized = false;
        this.editorBottom = null;

        this.shownActions = null;
        this.hiddenActions = null;
        this.detachActions = null;
    }

    /**
     * Buttons are reset before subclass setup, so subclasses start from blank, disabled buttons
     * with any handlers the setup methods attach.
     */
    public final void initialize(URL location, ResourceBundle resources) {
        this.setupViewerButton();
        this.setupEditorButton();

        this.initializeComponents();
    }

    protected abstract void initializeComponents();

    public final BorderPane getProjectPane() {
        return this.projectPane;
    }

    /**
     * The viewer pane holds at most one child. A null node only clears it, and before FXML
     * injection the call does nothing.
     */
    public final void setViewerPane(Node node) {
        if (node != null && node instanceof AtomsViewerInterface) {
            throw new IllegalArgumentException("cannot set AtomsViewerInterface to viewerPane.");
        }

        if (this.viewerPane != null) {
            this.viewerPane.getChildren().clear();
            if (node != null) {
                this.viewerPane.getChildren().add(node);
            }
        }
    }

    /**
     * Returns only the first child, which is the single node setViewerPane adds.
     */
    public final Node getViewerPane() {
        if (this.viewerPane != null && !this.viewerPane.getChildren().isEmpty()) {
            return this.viewerPane.getChildren().get(0);
        } else {
            return null;
        }
    }

    public final void setEditorPane(Node node) {
        this.setEditorPane(node, true);
    }

    /**
     * In mobile mode the holder is created on first need. If creation fails, the right slot is set
     * to null and the node is not shown.
     */
    public final void setEditorPane(Node node, boolean mobile) {
        if (mobile) {
            this.editorBottoming = true;

            if (this.editorBottom == null) {
                this.createEditorBottom();
            }

            if (this.editorBottom != null) {
                this.editorBottom.setEditorPane(node);
            }

            if (this.projectPane != null) {
                this.projectPane.setRight(this.editorBottom == null ? null : this.editorBottom.getNode());
            }
        } else {
            // The holder keeps its instance but is emptied, and the node replaces it in the right
            // slot.
            this.editorBottoming = false;

            if (this.editorBottom != null) {
                this.editorBottom.setEditorPane(null);
            }

            if (this.projectPane != null) {
                this.projectPane.setRight(node);
            }
        }
    }

    /**
     * Reads from wherever the last setEditorPane call placed the node.
     */
    public final Node getEditorPane() {
        if (this.editorBottoming) {
            return this.editorBottom == null ? null : this.editorBottom.getEditorPane();
        } else {
            return this.projectPane == null ? null : this.projectPane.getRight();
        }
    }

    public final boolean isEditorPaneMobile() {
        return this.editorBottoming;
    }

    /**
     * Without a main controller no holder is built, and mobile placement leaves the right slot
     * empty.
     */
    private void createEditorBottom() {
        if (this.mainController == null) {
            return;
        }

        try {
            this.editorBottom = new NLFXEditorBottom(this.mainController);

            if (this.projectPane != null) {
                // Each width change queues a resize for a later pulse. The listener is added only
                // after the holder is built, which happens once per controller.
                this.projectPane.widthProperty().addListener(o -> Platform.runLater(() -> {
                    this.updateEditorBottomWidth();
                }));
            }

            // Deferred so sizing can run once layout has given the pane a width.
            Platform.runLater(() -> {
                this.updateEditorBottomWidth();
            });

        } catch (IOException e) {
            // On a load failure the holder stays null, so a later mobile call tries to build it
            // again.
            e.printStackTrace();
            this.editorBottom = null;
        }
    }

    /**
     * Recomputes the holder's width limits from the current project pane width.
     */
    private void updateEditorBottomWidth() {
        if (this.editorBottom == null) {
            return;
        }

        // A missing pane maps to -1 so it takes the same early return as a pane not yet laid out.
        // With width 900 the upper value is 450, and the first call also sets the width to 300.
        double width = this.projectPane == null ? -1.0 : this.projectPane.getWidth();
        if (width <= 0.0) {
            return;
        }

        this.editorBottom.setUpperWidth(UPPER_EDITOR_REGION * width);

        if (!this.editorBottomInitialized) {
            this.editorBottomInitialized = true;
            this.editorBottom.setWidth(INITIAL_EDITOR_REGION * width);
        }
    }

    /**
     * Raw access for subclasses and mode tools; the result is null before FXML injection.
     */
    protected final Button peekViewerButton() {
        return this.viewerButton;
    }

    protected final Button peekEditorButton() {
        return this.editorButton;
    }

    /**
     * Clears text and graphic and disables the button until a mode enables it.
     */
    protected void setupViewerButton() {
        if (this.viewerButton == null) {
            return;
        }

        this.viewerButton.setText("");
        this.viewerButton.setGraphic(null);
        this.viewerButton.setDisable(true);
    }

    /**
     * Runs the button's action handler directly with a fresh ActionEvent, as if the button were
     * clicked.
     */
    public final void pushViewerButton() {
        if (this.viewerButton == null) {
            return;
        }

        // isDisabled also reflects a disabled ancestor, so a button hidden behind a disabled
        // parent is not triggered either.
        if (this.viewerButton.isDisable() || this.viewerButton.isDisabled()) {
            return;
        }

        EventHandler<ActionEvent> handler = this.viewerButton.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    protected void setupEditorButton() {
        if (this.editorButton == null) {
            return;
        }

        this.editorButton.setText("");
        this.editorButton.setGraphic(null);
        this.editorButton.setDisable(true);
    }

    public final void pushEditorButton() {
        if (this.editorButton == null) {
            return;
        }

        if (this.editorButton.isDisable() || this.editorButton.isDisabled()) {
            return;
        }

        EventHandler<ActionEvent> handler = this.editorButton.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    /**
     * Each action is removed before it runs. An action offered during the drain is also run in the
     * same call, because the loop checks the queue again after every action.
     */
    public final void toBeShown() {
        if (this.shownActions == null) {
            return;
        }

        while (!this.shownActions.isEmpty()) {
            GrandProjectAction shownAction = this.shownActions.poll();
            if (shownAction != null) {
                shownAction.actionOnProject(this);
            }
        }
    }

    /**
     * Null actions are ignored. The queue is created on the first real offer.
     */
    public final void offerOnShown(GrandProjectAction action) {
        if (action == null) {
            return;

        } else if (this.shownActions == null) {
            this.shownActions = new LinkedList<>();
        }

        this.shownActions.offer(action);
    }

    public final void toBeHidden() {
        if (this.hiddenActions == null) {
            return;
        }

        while (!this.hiddenActions.isEmpty()) {
            GrandProjectAction hiddenAction = this.hiddenActions.poll();
            if (hiddenAction != null) {
                hiddenAction.actionOnProject(this);
            }
        }
    }

    public final void offerOnHidden(GrandProjectAction action) {
        if (action == null) {
            return;

        } else if (this.hiddenActions == null) {
            this.hiddenActions = new LinkedList<>();
        }

        this.hiddenActions.offer(action);
    }

    /**
     * Runs and discards the detach actions in offer order, like toBeShown.
     */
    public final void detach() {
        if (this.detachActions == null) {
            return;
        }

        while (!this.detachActions.isEmpty()) {
            GrandProjectAction detachAction = this.detachActions.poll();
            if (detachAction != null) {
                detachAction.actionOnProject(this);
            }
        }
    }

    public final void offerOnDetached(GrandProjectAction action) {
        if (action == null) {
            return;

        } else if (this.detachActions == null) {
            this.detachActions = new LinkedList<>();
        }

        this.detachActions.offer(action);
    }

    public abstract void saveFile(boolean saveAs);

} // end NLFXGrandProjectController
