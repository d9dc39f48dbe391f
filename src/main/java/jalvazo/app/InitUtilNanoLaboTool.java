/*
 * Reads a version number from a marker file in the platform's exec folder and warns the user when
 * it is below the required value. The folder is exec.WIN, exec.LINUX or exec.MAC, resolved against
 * the working directory, except on macOS, where an application support folder is preferred. Other
 * operating systems are not checked. A low or unreadable version prints a message and queues a
 * warning dialog, and confirming the dialog opens the product's latest-release web page in the
 * default browser.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public final class InitUtilNanoLaboTool {

    private static final String FILE_NAME = ".nanolabo-tool";

    private InitUtilNanoLaboTool() {
    }

    protected static void checkVersionOfNanoLaboTool() {
        String dirName = null;

        if (Environments.isWindows()) {
            dirName = "exec.WIN";
        } else if (Environments.isLinux()) {
            dirName = "exec.LINUX";
        } else if (Environments.isMac()) {
            dirName = "exec.MAC";
        } else {
            return;
        }

        File directory = dirName == null ? null : getDirectory(dirName);

        File file = directory == null ? null : new File(directory, FILE_NAME);

        // Anything unreadable counts as -1.0, so a missing marker file also triggers the warning.
        double version = file == null ? -1.0 : readVersion(file);

        // The threshold sits just below 2.91: a file reading 2.91 passes, while 2.9 or 2.909
        // fails.
        if (version < 2.9099999999) {
            System.out.println("[NLTool] the version of Advance/NanoLabo Tool is INCORRECT.");
            // JavaFX dialogs must be created and shown on the JavaFX application thread, so the
            // alert is queued there instead of being built on the caller's thread.
            Platform.runLater(() -> alertInconsistentVersion());
        } else {
            System.out.println("[NLTool] the latest version of Advance/NanoLabo Tool is installed.");
        }
    }

    /**
     * showAndWait blocks until the dialog closes; only OK continues, while Cancel or closing the
     * window returns without opening anything.
     */
    private static void alertInconsistentVersion() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("Please install the latest version of \"Advance/NanoLabo Tool\".");
        alert.setContentText("NOT \"Advance/NanoLabo\", but \"Advance/NanoLabo Tool\".");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent()) {
            return;
        }

        if (optButtonType.get() != ButtonType.OK) {
            return;
        }

        String url = null;
        // Environments.isJapanese decides whether the Japanese or the English base address is
        // used.
        if (Environments.isJapanese()) {
            url = Environments.getWebsites().getAdvanceNanoLaboWebsiteJP();
        } else {
            url = Environments.getWebsites().getAdvanceNanoLaboWebsiteEN();
        }

        if (url == null || url.isEmpty()) {
            return;
        }

        // Normalises the base so that appending gives, for example, base "docs" becoming
        // "docs/latest/" rather than "docslatest/".
        if (!url.endsWith("/")) {
            url += "/";
        }

        String url_ = url + "latest/";

        // Keeps the browser launch off the JavaFX thread; a desktop without browse support simply
        // skips it.
        Thread thread = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    return;
                }

                Desktop desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }

                desktop.browse(new URI(url_));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        thread.start();
    }

    private static File getDirectory(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return null;
        }

        File directory = null;

        if (Environments.isMac()) {
            // Falls back to the relative folder when no support directory is returned.
            directory = Environments.getMacOS().getApplicationSupportDirectory(dirName);

            if (directory == null) {
                directory = new File(dirName);
            }
        } else {
            directory = new File(dirName);
        }

        return directory;
    }

    private static double readVersion(File file) {
        if (file == null) {
            return -1.0;
        }

        try {
            if (!file.isFile()) {
                return -1.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }

        double version = 0.0;

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is read. An empty file makes readLine return null, and the
            // exception from trimming it is caught and reported as -1.0, as is a non-numeric line.
            version = Double.parseDouble(reader.readLine().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return version;
    }
}
