/*
 * A result button that shows a text file of a sub-project in a read-only, unwrapped, monospace
 * text area. On each readText the supplier gives the file, and the factory resolves it with the
 * project's SSH server to a Filoide. The Filoide's local file is then read whole with the button's
 * charset. The viewer controller's reload calls readText and shows empty text for null. A third
 * constructor adds a progress bar and a ".progress" subtitle, which setProgress updates.
 */
package jalvazo.app.project.viewer.result.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.app.project.viewer.result.NLFXResultViewerController;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;

// a button of a text file of the results (input, log, error); pressed, it shows the text (fetched from the server if there)
public class NLFXLogButton extends NLFXResultButton<NLFXLogButton.LogViewer, NLFXResultEditor<?>> {

    /**
     * Used only to get the SSH server for the Filoide.
     */
    private SubProject project;

    /**
     * Called on every read, so the file can differ from one read to the next.
     */
    private Supplier<File> fileSupplier;

    /**
     * Never null after construction, because a null argument falls back to the platform default
     * charset.
     */
    private Charset charset;

    /**
     * Set only by the progress constructor, so setProgress belongs to buttons built that way.
     */
    private ProgressBar progressBar;

    protected NLFXLogButton(NLFXProjectController projectController, String title, String subtitle, SubProject project,
            Supplier<File> fileSupplier) {
        this(projectController, title, subtitle, project, fileSupplier, null);
    }

    protected NLFXLogButton(NLFXProjectController projectController, String title, String subtitle, SubProject project,
            Supplier<File> fileSupplier, Charset charset) {
        super(projectController, title, subtitle);

        // A null supplier is rejected here because readText calls it without checking.
        if (fileSupplier == null) {
            throw new IllegalArgumentException("fileSupplier is null.");
        }

        this.project = project;
        this.fileSupplier = fileSupplier;
        this.charset = charset == null ? Charset.defaultCharset() : charset;
    }

    // a button of the progress of a calculation (a bar and "step / total", set by setProgress) and of the log in the project folder
    protected NLFXLogButton(NLFXProjectController projectController, String title, SubProject project, String logFileName) {
        this(projectController, title, ".progress", project, () -> {
            // The log is resolved under the project directory, with the remote directory as its
            // remote parent, on each call.
            TrackedFile file = new TrackedFile(project.getDirectoryPath(), logFileName);
            file.setParentForRemote(project.getDirectoryPathForRemote());
            return file;
        });

        this.progressBar = new ProgressBar();
        this.progressBar.setMaxWidth(64.0);
        this.getChildren().add(this.progressBar);

        this.setIconStyle("-fx-background-color: derive(lightgoldenrodyellow, -8.0%)");
        this.setTitleStyle("-fx-font-size: 1.0em; -fx-text-fill: navy", "-fx-text-fill: navy");
        this.setCommentStyle("-fx-text-fill: navy");
    }

    protected void setProgress(int step, int total) {
        // The fraction is clamped to [0, 1], and a total below 1 gives 0. For example, 30 of 120
        // gives 0.25, 150 of 120 gives 1.0, and anything of 0 gives 0.0. The comment then reads
        // "30 / 120".
        this.progressBar.setProgress(total < 1 ? 0.0 : Math.min(1.0, (double) step / total));
        this.setCommentText(step + " / " + total);
    }

    // the text of the file, or null if it cannot be read
    public String readText() {
        File file = this.fileSupplier.get();
        Filoide filoide = file == null ? null : FiloideFactory.getInstance().getFiloide(file, createSSHServer(this.project));
        // A null file, no Filoide, or a Filoide that is not a file all end in null text.
        File localFile = filoide == null || !filoide.isFile() ? null : filoide.getFile();
        if (localFile == null) {
            return null;
        }

        try {
            // The whole file is read into memory at once.
            return new String(Files.readAllBytes(localFile.toPath()), this.charset == null ? StandardCharsets.UTF_8 : this.charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected LogViewer createResultViewer() throws IOException {
        // The controller keeps this button, so every reload reads the file again.
        return new LogViewer(new LogViewerController(this.projectController, this));
    }

    @Override
    protected NLFXResultEditor<?> createResultEditor(LogViewer resultViewer) throws IOException {
        return null;
    }

    public static final class LogViewer extends NLFXResultViewer<LogViewerController> {

        private LogViewer(LogViewerController controller) {
            super(controller);
        }

        @Override
        public Node getNode() {
            // The text area is the viewer's only node.
            return this.getController().textArea;
        }
    }

    public static final class LogViewerController extends NLFXResultViewerController {

        private NLFXLogButton button;

        private TextArea textArea;

        private LogViewerController(NLFXProjectController projectController, NLFXLogButton button) {
            super(projectController);

            this.button = button;
            this.textArea = new TextArea();
            this.textArea.setEditable(false);
            this.textArea.setWrapText(false);
            this.textArea.setStyle("-fx-font-family: monospace");
        }

        @Override
        public void reload() {
            String text = this.button.readText();
            // Null text clears the area rather than leaving the old text.
            this.textArea.setText(text == null ? "" : text);
        }
    }
}
