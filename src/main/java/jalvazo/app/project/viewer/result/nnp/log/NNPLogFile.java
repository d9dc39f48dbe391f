/*
 * Static helpers shared by the NNP log buttons. createFile maps a file name to a TrackedFile in
 * the project folder that also knows its remote parent. hasText checks, through a Filoide that is
 * local or on the project's SSH server, that it is a non-empty file.
 */
package jalvazo.app.project.viewer.result.nnp.log;

import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.nnp.NNPProject;

import java.io.File;

// a file of the NNP project folder (on the server while it runs there), as the log buttons show it
final class NNPLogFile {

    private NNPLogFile() {
    }

    static File createFile(NNPProject project, String fileName) {
        String dirPath = project == null ? null : project.getDirectoryPath();
        // A null project, folder or file name gives null, which hasText turns into false.
        if (dirPath == null || fileName == null) {
            return null;
        }

        TrackedFile file = new TrackedFile(dirPath, fileName);
        file.setParentForRemote(project.getDirectoryPathForRemote());
        return file;
    }

    static boolean hasText(NNPProject project, String fileName) {
        File file = createFile(project, fileName);
        Filoide filoide = file == null ? null : FiloideFactory.getInstance().getFiloide(file, NLFXResultButton.createSSHServer(project));
        return filoide != null && filoide.isFile() && filoide.length() > 0L;
    }
}
