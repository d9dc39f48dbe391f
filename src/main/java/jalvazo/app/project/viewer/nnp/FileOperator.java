/*
 * Base of the NNP data-file operations: it holds a non-null project controller and gives
 * subclasses a project-folder check and a non-blocking alert with the app's style sheets and
 * owner.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

// an operation on the data files of the NNP project of the controller
public abstract class FileOperator {

    protected NLFXProjectController controller;

    protected FileOperator(NLFXProjectController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.controller = controller;
    }

    // true if the project folder is there, else an error is shown
    protected boolean checkDirectory(File directory) {
        boolean isDirectory = false;
        // isDirectory can throw a SecurityException; any exception counts as a missing folder.
        try {
            isDirectory = directory != null && directory.isDirectory();
        } catch (Exception e) {
            e.printStackTrace();
            isDirectory = false;
        }

        if (!isDirectory) {
            this.showAlert(AlertType.ERROR, "There is NOT the project folder.", directory == null ? null : directory.getPath());
        }

        return isDirectory;
    }

    protected void showAlert(AlertType alertType, String header, String content) {
        Alert alert = new Alert(alertType);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // show does not block, so a caller such as importFile returns while its alert is still
        // open.
        alert.show();
    }
}
