/*
 * Offers a "LOG" log button for an NNM project's log file only when that file is a regular file
 * with at least one byte. getWrapper builds the path via createFile, wraps it with FiloideFactory
 * and the server from createSSHServer, and returns a lambda that creates the button later. The
 * button then gets createFile as its file supplier, so it reads the same file that was checked.
 */
package jalvazo.app.project.viewer.result.nnm.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.nnm.NNMProject;

import java.io.File;

public class NNMFXOutputButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "LOG";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(deepskyblue, -12.0%)";

    public static NLFXResultButtonWrapper<NNMFXOutputButton> getWrapper(NLFXProjectController projectController, NNMProject project) {
        if (projectController == null) {
            return null;
        }

        File file = createFile(project);
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));

        if (filoide != null && filoide.isFile() && filoide.length() > 0L) {
            return () -> {
                return new NNMFXOutputButton(projectController, project);
            };

        } else {
            return null;
        }
    }

    /**
     * Returns null when the project, its directory path or its log file name is missing; otherwise
     * it returns a TrackedFile that also carries the remote directory path.
     */
    private static File createFile(NNMProject project) {
        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getLogFileName();
        TrackedFile file = null;

        if (dirPath != null && fileName != null) {
            String dirPathForRemote = project == null ? null : project.getDirectoryPathForRemote();
            file = new TrackedFile(dirPath, fileName);
            file.setParentForRemote(dirPathForRemote);
        }

        return file;
    }

    private NNMFXOutputButton(NLFXProjectController projectController, NNMProject project) {
        // This supplier rebuilds the file from the project's current paths each time it is called.
        super(projectController, BUTTON_TITLE, null, project, () -> {
            return createFile(project);
        });

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }
}
