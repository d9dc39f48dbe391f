/*
 * Decides whether an NNM project's error file is worth showing as a result button and, if so,
 * hands out a wrapper that builds an "ERR" log button on demand. getWrapper resolves the file
 * through createFile, asks FiloideFactory for a Filoide view of it together with the SSH server
 * from createSSHServer, and checks its kind and size before returning anything. The button then
 * gets createFile as the supplier of the file it displays, so the same directory and name rules
 * apply both when checking and when showing.
 */
package jalvazo.app.project.viewer.result.nnm.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.com.exabyte.Exabyte;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.nnm.NNMProject;

import java.io.File;

public class NNMFXErrorButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "ERR";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(deepskyblue, -24.0%)";

    public static NLFXResultButtonWrapper<NNMFXErrorButton> getWrapper(NLFXProjectController projectController, NNMProject project) {
        if (projectController == null) {
            return null;
        }

        File file = createFile(project);
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));

        // with Exabyte activated, the error file has to be longer than one byte
        SSHServer sshServer = project == null ? null : project.getSSHServer();
        // Example: with Exabyte activated, a 1-byte file gives 1 > 1, which is false, so no button
        // appears; with it deactivated, any file of one byte or more passes.
        long minimumLength = Exabyte.getInstance().isActivated(sshServer) ? 1L : 0L;

        if (filoide != null && filoide.isFile() && filoide.length() > minimumLength) {
            // Construction waits until the wrapper is called, and a null return from getWrapper
            // means no button for this project.
            return () -> {
                return new NNMFXErrorButton(projectController, project);
            };

        } else {
            return null;
        }
    }

    private static File createFile(NNMProject project) {
        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getErrFileName();
        TrackedFile file = null;

        if (dirPath != null && fileName != null) {
            String dirPathForRemote = project == null ? null : project.getDirectoryPathForRemote();
            file = new TrackedFile(dirPath, fileName);
            file.setParentForRemote(dirPathForRemote);
        }

        return file;
    }

    private NNMFXErrorButton(NLFXProjectController projectController, NNMProject project) {
        super(projectController, BUTTON_TITLE, null, project, () -> {
            return createFile(project);
        });

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }
}
