/*
 * Base for result buttons that show a project image file in a dialog, not in a result viewer or
 * editor. Both factory methods return null. A mouse press queues work on a per-button
 * FXBufferedThread, and that work builds an NLFXImageDialog for the project and image name and
 * then shows it. Subclasses supply the dialog title.
 */
package jalvazo.app.project.viewer.result.tb3.image;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.app.project.viewer.result.image.NLFXImageDialog;
import jalvazo.com.fx.FXBufferedThread;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

import javafx.scene.input.MouseEvent;

public abstract class TB3FXImageButton extends NLFXResultButton<NLFXResultViewer<?>, NLFXResultEditor<?>> {

    /**
     * Passed as the first-sleep time of the dialog thread.
     */
    private static final long DIALOG_SLEEP_TIME1 = 200;
    /**
     * Passed to the FXBufferedThread constructor along with true.
     */
    private static final long DIALOG_SLEEP_TIME2 = 2000;

    private TB3Project project;
    private String imageName;
    /**
     * Null until the first press, then kept and reused for every later press of this button.
     */
    private FXBufferedThread dialogThread;

    protected TB3FXImageButton(NLFXProjectController projectController, TB3Project project, String title, String imageName) {
        super(projectController, title, null);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        // The image name is used later as the dialog's image, so null or empty is rejected here.
        if (imageName == null || imageName.isEmpty()) {
            throw new IllegalArgumentException("imageName is empty.");
        }

        this.project = project;
        this.imageName = imageName;
        this.dialogThread = null;
    }

    protected abstract String getImageTitle();

    @Override
    protected final void onMousePressed(MouseEvent event) {
        // With no project controller the press is ignored and no thread is created.
        if (this.projectController == null) {
            return;
        }

        if (this.dialogThread == null) {
            this.dialogThread = new FXBufferedThread(DIALOG_SLEEP_TIME2, true);
            this.dialogThread.setFirstSleeping(true);
            this.dialogThread.setFirstSleepingTime(DIALOG_SLEEP_TIME1);
        }

        // Each queued run builds a new dialog. The title is fetched at run time, so a subclass may
        // return a different title for each press.
        this.dialogThread.runLater(() -> {
            NLFXImageDialog dialog = new NLFXImageDialog(this.project, this.projectController, this.imageName);
            String title = this.getImageTitle();
            // A null or blank title leaves the dialog's own title unchanged.
            if (title != null && !title.isBlank()) {
                dialog.setImageTitle(title);
            }
            dialog.show();
        });
    }

    @Override
    protected final NLFXResultViewer<?> createResultViewer() throws IOException {
        // Always returns null because a press on this button opens the image dialog.
        return null;
    }

    @Override
    protected final NLFXResultEditor<?> createResultEditor(NLFXResultViewer<?> resultViewer) throws IOException {
        return null;
    }
}
