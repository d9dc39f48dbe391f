/*
 * a non-modal, resizable dialog with only a Close button that shows one image of a project's
 * results. The image is looked up by name in the project directory through a Filoide, which is
 * given the remote directory path and the project's SSH server. When no file is found, the dialog
 * shows an error label instead of throwing, and it can still be opened and closed.
 */
package jalvazo.app.project.viewer.result.image;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.SubProject;

import java.io.File;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;

// shows an image of the results (fetched from the server if it is there)
public class NLFXImageDialog extends Dialog<ButtonType> {

    public NLFXImageDialog(SubProject project, NLFXProjectController projectController, String imageName) {
        super();

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (imageName == null || imageName.isEmpty()) {
            throw new IllegalArgumentException("imageName is empty.");
        }

        NLFXMain.initializeStyleSheets(this.getDialogPane());
        NLFXMain.initializeDialogOwner(this);
        // without modality, the rest of the application stays usable while the image is open.
        this.initModality(Modality.NONE);
        this.setResizable(true);
        this.setTitle(imageName);
        this.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);

        TrackedFile file = new TrackedFile(project.getDirectory(), imageName);
        // the remote parent lets the same image name be looked up under the project's directory on
        // the server.
        file.setParentForRemote(project.getDirectoryPathForRemote());
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, NLFXResultButton.createSSHServer(project));
        // a missing Filoide, or one that is not a file, leads to the error label below.
        File localFile = filoide == null || !filoide.isFile() ? null : filoide.getFile();

        if (localFile == null) {
            this.getDialogPane().setContent(new Label("ERROR: there is no image " + imageName));
        } else {
            // Image takes a URL string, so the local path is turned into a file URI first.
            ImageView imageView = new ImageView(new Image(localFile.toURI().toString()));
            imageView.setPreserveRatio(true);
            this.getDialogPane().setContent(imageView);
        }
    }

    public void setImageTitle(String title) {
        this.getDialogPane().setHeaderText(title);
    }
}
