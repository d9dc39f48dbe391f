/*
 * Runs license checks for the JavaFX application and reports each outcome in a dialog on the FX
 * thread. The public entry points are checkLicense, which checks at once and always reports
 * success, and checkLicenseLazy, which waits an adaptive delay on a background thread first. Both
 * enter checkLicenseKernel, which runs one check at a time using the shared checking flag. The
 * check then passes through the C library, platform availability and accepted-state stages. Any
 * failing stage shows an error and calls exitSystem, which shortens the stored delay for lazy
 * checks and ends the process.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.sudo.NLFXSudoDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;
import jalvazo.com.license.LicenseFile;
import jalvazo.com.license.flexnet.FlexNetLinux;
import jalvazo.com.life.Life;

import java.time.LocalDate;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public final class NLFXLicenseChecker {

    /**
     * Property key for the lazy-check delay in milliseconds; it is read, clamped and written back
     * on each lazy check and scaled down by exitSystem.
     */
    private static final String PROP_LAZY_TIME = "license_lazy_time";

    /**
     * Property key holding the grace end date, as an ISO string, once an accepted-but-old license
     * file is first seen.
     */
    private static final String PROP_ILLEGAL_VERSION = "license_illegal_version";

    private static final int LAZY_TIME_MAX = 30000;

    private static final int LAZY_TIME_MIN = 2000;

    /**
     * Factor applied to the stored delay after a failed lazy check, so later launches check
     * sooner: 9000 becomes 6000, then 4000.
     */
    private static final double LAZY_TIME_DAMP = 2.0 / 3.0;

    /**
     * Milliseconds the exit thread waits after asking the controller to quit before forcing
     * System.exit.
     */
    private static final long EXIT_TIME = 1000;

    private static final double TEXTAREA_WIDTH_SUCCESS = 400;

    private static final double TEXTAREA_HEIGHT_SUCCESS = 185;

    private static final double TEXTAREA_WIDTH_GLIBC = 545;

    private static final double TEXTAREA_HEIGHT_GLIBC = 110;

    /**
     * A single shared instance, because showLicenseIncorrectGlibc compares the chosen button to it
     * by identity.
     */
    private static final ButtonType BUTTON_TYPE_EXE;

    static {
        BUTTON_TYPE_EXE = new ButtonType("Execute", ButtonBar.ButtonData.YES);
    }

    private static NLFXLicenseChecker instance = null;

    /**
     * Lazily creates the single instance and binds it to the first controller passed in; any later
     * call with a different controller throws, so every caller must share that controller. Access
     * is not synchronized, so the first call should come from one thread.
     */
    public static NLFXLicenseChecker getInstance(NLFXMainController mainController) {
        if (NLFXLicenseChecker.instance == null) {
            NLFXLicenseChecker.instance = new NLFXLicenseChecker(mainController);
        } else {
            if (mainController != NLFXLicenseChecker.instance.mainController) {
                throw new RuntimeException("mainController is not consistent.");
            }
        }
        return NLFXLicenseChecker.instance;
    }

    /**
     * True while a check is queued or running; it is read and written only under the instance
     * lock.
     */
    private boolean checking;

    private NLFXMainController mainController;

    private NLFXLicenseChecker(NLFXMainController mainController) {
        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.checking = false;
        this.mainController = mainController;
    }

    public void checkLicenseLazy() {
        Thread thread = new Thread(() -> {
            // A missing property gives 0, which the clamp below raises to LAZY_TIME_MIN.
            int lazyTime = Environments.getProp().getIntProperty(PROP_LAZY_TIME, 0);
            // A stored value above the maximum is reset to the minimum rather than capped: 45000
            // becomes 2000, while 500 becomes 2000 and 10000 stays 10000.
            if (lazyTime > LAZY_TIME_MAX) {
                lazyTime = LAZY_TIME_MIN;
            }
            lazyTime = Math.min(lazyTime, LAZY_TIME_MAX);
            lazyTime = Math.max(lazyTime, LAZY_TIME_MIN);
            // Writes the clamped value back so exitSystem scales a value that is within range.
            Environments.getProp().setProperty(PROP_LAZY_TIME, lazyTime);

            synchronized (this) {
                try {
                    // Waits on this instance so that the on-dead callback below can wake the
                    // thread early through notifyAll.
                    this.wait(lazyTime);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Skips the check when the thread was woken by the on-dead callback rather than by the
            // timeout.
            if (Life.getInstance().isAlive()) {
                this.checkLicenseKernel(false, true);
            }
        });

        // Registers a wake-up for the waiting thread; each call to checkLicenseLazy registers
        // another callback.
        Life.getInstance().addOnDead(() -> {
            synchronized (this) {
                this.notifyAll();
            }
        });

        thread.start();
    }

    /**
     * Checks straight away and shows the success dialog even when nothing needed resolving.
     */
    public void checkLicense() {
        this.checkLicenseKernel(true, false);
    }

    /**
     * showSuccess forces the success dialog on a passing check; editLazyTime tells exitSystem to
     * shorten the stored delay. The checking flag makes a second call return at once while a check
     * is queued or running.
     */
    private void checkLicenseKernel(boolean showSuccess, boolean editLazyTime) {
        synchronized (this) {
            if (this.checking) {
                return;
            }
            this.checking = true;
        }

        // The whole check runs later on the FX thread, and the finally block clears checking
        // however the lambda leaves, including the early returns.
        Platform.runLater(() -> {
            try {
                // * DEBUG *
                if (Environments.isDebug()) {
                    if (showSuccess) {
                        this.mainController.setMinimized(false);

                        if (License.getInstance().onExabytePlatform()) {
                            showLicenseSuccess(true);
                        } else {
                            showLicenseSuccess(false);
                        }
                    }

                    // In debug mode the check stops here, before any license stage runs.
                    return;
                }

                // Set when a problem was seen but resolved during this check, so that the success
                // dialog is shown even for lazy checks.
                boolean resolvedError = false;

                // * GNU C Library *
                if (Environments.isLinux() && License.getInstance().withFlexNet()) {
                    // On Linux, a C library problem is offered a symlink fix run through sudo; a
                    // declined or failed fix ends the application.
                    if (FlexNetLinux.getInstance().needAlternativeGlibc()) {
                        this.mainController.setMinimized(false);

                        resolvedError = showLicenseIncorrectGlibc();
                        if (!resolvedError) {
                            exitSystem(editLazyTime);
                            return;
                        }
                    }
                }

                // * Check availability.*
                if (!License.getInstance().isAvailable()) {
                    this.mainController.setMinimized(false);
                    resolvedError = false;
                    showLicenseNotSupported();
                    exitSystem(editLazyTime);
                    return;
                }

                // * Check L I C E N S E *
                LicenseAccepted accepted = License.getInstance().getAccepted();
                // A fully accepted license clears any stored grace date, so a later old license
                // file starts a new month of grace.
                if (accepted == LicenseAccepted.ACCEPTED) {
                    if (Environments.getProp().hasProperty(PROP_ILLEGAL_VERSION)) {
                        Environments.getProp().removeProperty(PROP_ILLEGAL_VERSION);
                    }

                } else if (accepted == LicenseAccepted.ACCEPTED_BUT_ILLEGAL_VERSION) {
                    // For an accepted but old license file, the first sighting stores today plus
                    // one month as the end of the grace period; later checks read that stored date
                    // back.
                    LocalDate today = LocalDate.now();
                    LocalDate endDay = null;

                    if (!Environments.getProp().hasProperty(PROP_ILLEGAL_VERSION)) {
                        endDay = today.plusMonths(1);
                        String strEndDay = endDay == null ? null : endDay.toString();
                        if (strEndDay != null && !strEndDay.isBlank()) {
                            Environments.getProp().setProperty(PROP_ILLEGAL_VERSION, strEndDay);
                        }

                    } else {
                        String strEndDay = Environments.getProp().getProperty(PROP_ILLEGAL_VERSION, null);
                        if (strEndDay != null && !strEndDay.isBlank()) {
                            try {
                                endDay = LocalDate.parse(strEndDay);

                            } catch (Exception e) {
                                e.printStackTrace();
                                endDay = null;
                            }
                        }
                    }

                    this.mainController.setMinimized(false);
                    boolean mailing = showLicenseIllegalVersion(endDay);
                    // The grace period ends only when today is strictly after the end day: a file
                    // first seen on the 10th gets an end day of the 10th of the next month, is
                    // still allowed on that day, and becomes NOT_ACCEPTED on the 11th, which falls
                    // into the error branch below.
                    if (today != null && endDay != null && today.isAfter(endDay)) {
                        accepted = LicenseAccepted.NOT_ACCEPTED;
                    } else {
                        resolvedError = true;
                        // Choosing OK in the warning opens the license mail dialog, except when
                        // onExabytePlatform() is true.
                        if (mailing && !License.getInstance().onExabytePlatform()) {
                            NLFXLicenseDialog dialog = new NLFXLicenseDialog();
                            dialog.showAndMail();
                        }
                    }
                }

                // Reached both for a license that was never accepted and for an expired grace
                // period; the error dialog blocks until it is closed, and then the application
                // exits.
                if (accepted == null || accepted == LicenseAccepted.NOT_ACCEPTED) {
                    this.mainController.setMinimized(false);
                    resolvedError = false;
                    showLicenseError();
                    if (!License.getInstance().onExabytePlatform()) {
                        NLFXLicenseDialog dialog = new NLFXLicenseDialog();
                        dialog.showAndMail();
                    }
                    exitSystem(editLazyTime);
                    return;
                }

                // A lazy check that passed without resolving anything stays silent.
                if (!showSuccess && !resolvedError) {
                    return;
                }
                this.mainController.setMinimized(false);
                if (License.getInstance().onExabytePlatform()) {
                    showLicenseSuccess(true);
                } else {
                    showLicenseSuccess(false);
                }

            } finally {
                synchronized (this) {
                    this.checking = false;
                }
            }
        });
    }

    /**
     * Builds a monospaced summary of the license file, adding only the fields that are non-null
     * and non-empty. The parameter chooses between the user name and the host name and ID.
     */
    private void showLicenseSuccess(boolean exabyte) {
        String message = System.lineSeparator();
        message += " Your license file is accepted.";
        message += System.lineSeparator();

        if (exabyte) {
            String userName = LicenseFile.getInstance().getUserName();
            if (userName != null && !userName.isEmpty()) {
                message += System.lineSeparator();
                message += " - User Name          : " + userName;
            }

        } else {
            String hostName = LicenseFile.getInstance().getHostName();
            if (hostName != null && !hostName.isEmpty()) {
                message += System.lineSeparator();
                message += " - Host Name          : " + hostName;
            }

            String hostCode = LicenseFile.getInstance().getHostCode();
            if (hostCode != null && !hostCode.isEmpty()) {
                message += System.lineSeparator();
                message += " - Host ID            : " + hostCode;
            }
        }

        String endingDate = LicenseFile.getInstance().getEndingDate();
        if (endingDate != null && !endingDate.isEmpty()) {
            message += System.lineSeparator();
            message += " - License end date   : " + endingDate;
        }

        String count = LicenseFile.getInstance().getCount();
        if (count != null && !count.isEmpty()) {
            message += System.lineSeparator();
            message += " - Number of licenses : " + count;
        }

        String version = LicenseFile.getInstance().getVersion();
        if (version != null && !version.isEmpty()) {
            message += System.lineSeparator();
            message += " - Version of license : " + version;
        }

        boolean nanolaboPro = License.getInstance().isProMode();
        if (nanolaboPro) {
            message += System.lineSeparator();
            message += " - NanoLabo Pro       : Yes";
        } else {
            message += System.lineSeparator();
            message += " - NanoLabo Pro       : No";
        }

        boolean withJupyter = License.getInstance().isWithJupyter();
        if (withJupyter) {
            message += System.lineSeparator();
            message += " - Jupyter Interface  : Yes";

            // Joins the optional Jupyter end date and count, e.g. "D" and "3" give "(D #3)"; with
            // only the count, " #3" is trimmed to "(#3)". The text is appended right after "Yes"
            // without a space.
            String messageJupyter = "";

            String endingDateJupyter = LicenseFile.getInstance().getEndingDateJupyter();
            if (endingDateJupyter != null && !endingDateJupyter.isEmpty()) {
                messageJupyter += endingDateJupyter;
            }

            String countJupyter = LicenseFile.getInstance().getCountJupyter();
            if (countJupyter != null && !countJupyter.isEmpty()) {
                messageJupyter += " #" + countJupyter;
            }

            messageJupyter = messageJupyter.trim();
            if (!messageJupyter.isEmpty()) {
                message += "(" + messageJupyter + ")";
            }

        } else {
            message += System.lineSeparator();
            message += " - Jupyter Interface  : No";
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("SUCCESS IN LICENSING.");

        DialogPane dialogPane = alert.getDialogPane();
        // Falls back to plain content text when the alert has no dialog pane.
        if (dialogPane != null) {
            TextArea textArea = new TextArea(message);
            textArea.setEditable(false);
            textArea.setWrapText(false);
            textArea.setPrefWidth(TEXTAREA_WIDTH_SUCCESS);
            textArea.setPrefHeight(TEXTAREA_HEIGHT_SUCCESS);
            textArea.setStyle("-fx-font-family: monospace");

            dialogPane.setContent(new BorderPane(textArea));

        } else {
            alert.setContentText(message);
        }

        // Non-blocking, unlike the error dialogs, so the check finishes and clears checking while
        // this dialog is still open.
        alert.show();
    }

    private void showLicenseNotSupported() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("ERROR IN LICENSING.");
        alert.setContentText("This Platform or OS is not supported.");
        alert.showAndWait();
    }

    /**
     * Returns true only on Linux when the user picks Execute and the sudo dialog reports success;
     * a closed dialog, Cancel or a non-Linux system returns false. Unknown paths are shown as
     * "????".
     */
    private boolean showLicenseIncorrectGlibc() {
        if (!Environments.isLinux()) {
            return false;
        }

        String glibc = FlexNetLinux.getInstance().getGlibc();
        if (glibc == null || glibc.isEmpty()) {
            glibc = "????";
        }

        String altGlibc = FlexNetLinux.getInstance().getAlternativeGlibc();
        if (altGlibc == null || altGlibc.isEmpty()) {
            altGlibc = "????";
        }

        // Creates a symbolic link at the expected library path pointing to the alternative
        // library.
        String command = "ln -s " + altGlibc + " " + glibc;

        String message = System.lineSeparator();
        message += " This machine do not have GNU C Library for licensing.";
        message += System.lineSeparator();
        message += " Please execute the following command as `root' :";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message += " > sudo " + command;

        Alert alert = new Alert(Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("ERROR IN LICENSING.");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(new ButtonType[] { BUTTON_TYPE_EXE, ButtonType.CANCEL });

        DialogPane dialogPane = alert.getDialogPane();
        if (dialogPane != null) {
            TextArea textArea = new TextArea(message);
            textArea.setEditable(false);
            textArea.setWrapText(false);
            textArea.setPrefWidth(TEXTAREA_WIDTH_GLIBC);
            textArea.setPrefHeight(TEXTAREA_HEIGHT_GLIBC);
            textArea.setStyle("-fx-font-family: monospace");

            dialogPane.setContent(new BorderPane(textArea));

        } else {
            alert.setContentText(message);
        }

        // showAndWait blocks the FX thread's event handling in a nested loop until the user
        // answers.
        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType != null && optButtonType.isPresent()) {
            if (optButtonType.get() != BUTTON_TYPE_EXE) {
                return false;
            }

        } else {
            return false;
        }

        NLFXSudoDialog sudoDialog = new NLFXSudoDialog(command);
        return sudoDialog.showAndSudo();
    }

    /**
     * Returns true only when the user confirms with OK; the caller uses this to decide whether to
     * open the mail dialog. A null endDay leaves the date out of the header.
     */
    private boolean showLicenseIllegalVersion(LocalDate endDay) {
        String strEndDay = endDay == null ? null : endDay.toString();

        Alert alert = new Alert(Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(new ButtonType[] { ButtonType.OK, ButtonType.CANCEL });

        if (strEndDay != null && !strEndDay.isBlank()) {
            alert.setHeaderText("Your license file is too OLD, to expire at " + endDay.toString() + " !!");
        } else {
            alert.setHeaderText("Your license file is too OLD !!");
        }

        alert.setContentText("Please request new license file to " + Environments.getAdvanceSoft().getOfficialMail() + " .");

        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType != null && optButtonType.isPresent()) {
            if (optButtonType.get() != ButtonType.OK) {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * The extra line about the license server is added only when the Linux FlexNet path applies,
     * matching the condition of the C library stage.
     */
    private void showLicenseError() {
        String message = "You do not have license file,";
        message += System.lineSeparator();
        message += "or your license file may be broken";

        if (Environments.isLinux() && License.getInstance().withFlexNet()) {
            message += ",";
            message += System.lineSeparator();
            message += "or license server has not started.";

        } else {
            message += ".";
        }

        Alert alert = new Alert(Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("ERROR IN LICENSING.");
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Called only on failing stages. The stored delay is shortened only for lazy checks, so an
     * explicit checkLicense does not change when later lazy checks run.
     */
    private void exitSystem(boolean editLazyTime) {
        System.out.println();
        System.out.println("Please buy license of Advance/NanoLabo ;-)");
        System.out.println("-> " + Environments.getAdvanceSoft().getOfficialMail());

        if (editLazyTime) {
            int lazyTime = Environments.getProp().getIntProperty(PROP_LAZY_TIME, 0);
            Environments.getProp().setProperty(PROP_LAZY_TIME, (int) (LAZY_TIME_DAMP * lazyTime));
        }

        // Asks the controller to quit first; the thread below then ends the process with status 1
        // once EXIT_TIME elapses.
        this.mainController.quitSystem();

        Thread thread = new Thread(() -> {
            synchronized (this) {
                try {
                    // Any notifyAll on this instance, such as the on-dead callback registered by
                    // checkLicenseLazy, can end this wait early, and System.exit still follows.
                    this.wait(EXIT_TIME);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            System.exit(1);
        });

        thread.start();
    }
}
