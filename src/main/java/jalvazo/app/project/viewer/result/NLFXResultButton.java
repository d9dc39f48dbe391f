/*
 * A fixed square tile showing a title (text or any node), a subtitle and a comment, with a tooltip
 * that joins all three. Pressing it asks the subclass for a viewer through createResultViewer and,
 * if one comes back, for an editor through createResultEditor. showResultViewer then puts the
 * viewer on screen in RESULT_VIEWER mode, with the editor under a Back button, and reloads the
 * viewer. Static helpers find the SSH server holding the results and copy a result file out, with
 * an alert telling the outcome.
 */
package jalvazo.app.project.viewer.result;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

// a square button of the result explorer; pressed, it shows its viewer over the atoms viewer and its editor at the right
public abstract class NLFXResultButton<V extends NLFXResultViewer<?>, E extends NLFXResultEditor<?>> extends VBox {

    /**
     * Width and height are pinned to this value by the min, pref and max sizes alike.
     */
    private static final double BUTTON_SIZE = 78.0;

    // the server holding the results now: the one of a job calculating there, or of an offline calculation
    public static SSHServer createSSHServer(SubProject project) {
        Project rootProject = project == null ? null : project.getParent();
        if (rootProject == null) {
            return null;
        }

        SSHJob<?> sshJob = rootProject.getSSHJob();
        // A job calculating now takes precedence over the project's remote server.
        if (sshJob != null && sshJob.isCalculating()) {
            return sshJob.getServer();
        }

        // Without a calculating job, only a project that can go online gives a server; otherwise
        // the result is null.
        return rootProject.canGoOnline() ? rootProject.getRemoteSSHServer() : null;
    }

    // copies a result file (fetched from the server if there) to the file, and tells how it went
    public static boolean exportFile(Filoide filoide, File dstFile, String savedHeader, String errorHeader) {
        // A null Filoide, or one that is not a file, leaves srcFile null, so the export fails with
        // the error alert.
        File srcFile = filoide == null || !filoide.isFile() ? null : filoide.getFile();

        boolean exported = false;
        try {
            // Any exception during the copy counts as a failed export instead of escaping.
            exported = srcFile != null && srcFile.isFile() && FileTools.copyFile(srcFile, dstFile, false);
        } catch (Exception e) {
            e.printStackTrace();
            exported = false;
        }

        Alert alert = new Alert(exported ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(exported ? savedHeader : errorHeader);
        // dstFile is read here even after a failure, so it must not be null.
        alert.setContentText("To " + dstFile.getAbsolutePath());
        // show does not block, so the result is returned while the alert is still open.
        alert.show();

        return exported;
    }

    // shows a viewer over the atoms viewer, with its editor (or none) at the right under a Back button
    public static void showResultViewer(NLFXProjectController projectController, NLFXResultViewer<?> resultViewer, Node editorNode) {
        if (projectController == null || resultViewer == null) {
            return;
        }

        Button backButton = new Button("Back to Results");
        // The Back button asks the controller to leave RESULT_VIEWER mode through goBackAppMode.
        backButton.setOnAction(event -> projectController.goBackAppMode());
        VBox editorPane = new VBox(6.0, backButton);
        editorPane.setPadding(new Insets(6.0));
        if (editorNode != null) {
            editorPane.getChildren().add(editorNode);
        }

        projectController.showOnEditorPane(AppMode.RESULT_VIEWER, editorPane, resultViewer.getNode(), null);
        // The viewer's controller reloads its data each time it is shown, after its node is placed
        // on the pane.
        resultViewer.getController().reload();
    }

    protected NLFXProjectController projectController;

    private Node titleNode;

    private Label subtitleLabel;

    private Label commentLabel;

    protected NLFXResultButton(NLFXProjectController projectController, String title, String subtitle) {
        this(projectController, new Label(title == null ? "" : title), subtitle);
        // This runs after this(...) has made the label; setTitleStyle later keeps these two
        // properties and appends to them.
        this.titleNode.setStyle("-fx-font-size: 1.25em; -fx-font-weight: bold");
    }

    protected NLFXResultButton(NLFXProjectController projectController, Node graphic, String subtitle) {
        super(1.0);

        this.projectController = projectController;
        // A null graphic becomes an empty Label, so titleNode is never null.
        this.titleNode = graphic == null ? new Label() : graphic;
        this.subtitleLabel = new Label(subtitle == null ? "" : subtitle);
        this.commentLabel = new Label();
        this.commentLabel.setStyle("-fx-font-size: 0.85em");

        this.setAlignment(Pos.CENTER);
        this.setMinSize(BUTTON_SIZE, BUTTON_SIZE);
        this.setPrefSize(BUTTON_SIZE, BUTTON_SIZE);
        this.setMaxSize(BUTTON_SIZE, BUTTON_SIZE);
        this.setCursor(Cursor.HAND);
        this.getChildren().addAll(this.titleNode, this.subtitleLabel, this.commentLabel);
        // The viewer opens on mouse down, not on a full click.
        this.setOnMousePressed(event -> this.onMousePressed(event));
        this.updateIcon();
    }

    public void setIconStyle(String style) {
        // The given style is put before the fixed rounded corners and shadow, so
        // "-fx-background-color: red" becomes "-fx-background-color: red; -fx-background-radius:
        // 8; ...".
        this.setStyle((style == null ? "" : style + "; ") + "-fx-background-radius: 8; -fx-effect: dropshadow(gaussian, gray, 4, 0, 1, 1)");
    }

    public void setTitleStyle(String style) {
        this.setTitleStyle(style, style);
    }

    public void setTitleStyle(String titleStyle, String subtitleStyle) {
        // A graphic title that is not a Label keeps its own style; only the subtitle changes then.
        if (this.titleNode instanceof Label) {
            this.titleNode.setStyle("-fx-font-size: 1.25em; -fx-font-weight: bold" + (titleStyle == null ? "" : "; " + titleStyle));
        }
        // The subtitle style is replaced whole, and null clears it.
        this.subtitleLabel.setStyle(subtitleStyle);
    }

    public void setCommentStyle(String style) {
        this.commentLabel.setStyle("-fx-font-size: 0.85em" + (style == null ? "" : "; " + style));
    }

    public void setCommentText(String text) {
        this.commentLabel.setText(text);
        // The tooltip is rebuilt so it includes the new comment.
        this.installTooltip();
    }

    public String getTitleText() {
        // Null for a graphic title, so the tooltip then leaves the title out.
        return this.titleNode instanceof Label ? ((Label) this.titleNode).getText() : null;
    }

    // called when the explorer refreshes; the tooltip tells the title, subtitle and comment
    protected void updateIcon() {
        this.installTooltip();
    }

    // (not updateIcon: the updateIcon of a button may set its comment)
    private void installTooltip() {
        String title = this.getTitleText();
        // Title and subtitle are joined with no space, so "SCF" and "#1" give "SCF#1"; a non-empty
        // comment follows after one space.
        String text = (title == null ? "" : title) + this.subtitleLabel.getText();
        String comment = this.commentLabel.getText();
        Tooltip.install(this, new Tooltip(comment == null || comment.isEmpty() ? text : (text + " " + comment)));
    }

    protected void onMousePressed(MouseEvent event) {
        // A button built without a controller does nothing when pressed.
        if (this.projectController == null) {
            return;
        }

        try {
            V resultViewer = this.createResultViewer();
            // A null viewer means nothing is opened.
            if (resultViewer == null) {
                return;
            }

            // The editor is built from the viewer it belongs to; a null editor leaves only the
            // Back button.
            E resultEditor = this.createResultEditor(resultViewer);
            showResultViewer(this.projectController, resultViewer, resultEditor == null ? null : resultEditor.getNode());
        } catch (IOException e) {
            // An IOException while building the viewer or editor is printed, and the press then
            // shows nothing.
            e.printStackTrace();
        }
    }

    // none: a button that shows no viewer (as one that exports a file) does what it does in onMousePressed
    protected V createResultViewer() throws IOException {
        return null;
    }

    /**
     * Called only after a non-null viewer; a null return shows the viewer with no editor.
     */
    protected E createResultEditor(V resultViewer) throws IOException {
        return null;
    }
}
