/*
 * Starts the desktop application on JavaFX. main configures log4j from a classpath resource and
 * calls launch. init then prepares files, logging, locale, binaries, proxy and SSH servers before
 * any window exists. start loads the main FXML view, wires callbacks from the web browser, the
 * atoms dialogs and the Jupyter writer into the controller, shows the stage and runs the checks
 * that follow. The static mainStage, set at the top of start, is the state the static helpers
 * share: initializeDialogOwner attaches dialogs to it, and the initializeStyleSheets overloads add
 * the default sheets to scenes, parents and dialogs.
 */
package jalvazo.app;

import jalvazo.app.debug.NLFXDebugDialog;
import jalvazo.app.debug.NLFXDebugFactory;
import jalvazo.app.debug.NLFXDebugPane;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.icon.web.WebEngineFactory;
import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.app.macos.MacOSDequarantiner;
import jalvazo.app.ssh.OfflineDownloader;
import jalvazo.app.timer.NLFXTimer;
import jalvazo.app.upgrade.UpgradeChecker;
import jalvazo.atoms.viewer.operation.dialog.AtomsDialogInitializer;
import jalvazo.atoms.writer.AtomsToJupyter;
import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.env.Environments;
import jalvazo.com.proxy.ProxyServer;
import jalvazo.com.webbrowser.WebBrowserJxB;
import jalvazo.inquiry.InquiryManager;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.Shell32;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.PropertyConfigurator;

public final class NLFXMain extends Application {

	/**
	 * Null until start runs; while it is null, initializeDialogOwner leaves dialogs without an
	 * owner.
	 */
	private static Stage mainStage = null;

	public static void initializeStyleSheets(final Scene scene) {
		List<String> styleSheets = scene == null ? null : scene.getStylesheets();
		if (styleSheets != null) {
			NLFXAppUtil.initializeDefaultStyleSheets(styleSheets);
		}
	}

	public static void initializeStyleSheets(final Parent parent) {
		List<String> styleSheets = parent == null ? null : parent.getStylesheets();
		if (styleSheets != null) {
			NLFXAppUtil.initializeDefaultStyleSheets(styleSheets);
		}
	}

	/**
	 * Every dialog gets the default sheets, and only Alert instances also get the dialog sheets.
	 * The flag is true for ERROR alerts and false for WARNING, INFORMATION and the other types. A
	 * null dialog or pane does nothing.
	 */
	public static void initializeStyleSheets(final Dialog<?> dialog) {
		DialogPane dialogPane = dialog == null ? null : dialog.getDialogPane();
		if (dialogPane == null) {
			return;
		}

		List<String> styleSheets = dialogPane == null ? null : dialogPane.getStylesheets();
		if (styleSheets == null) {
			return;
		}

		NLFXAppUtil.initializeDefaultStyleSheets(styleSheets);

		if (dialog instanceof Alert) {
			if (((Alert) dialog).getAlertType() == Alert.AlertType.ERROR) {
				NLFXAppUtil.initializeDialogStyleSheets(styleSheets, true);

			} else { // in case: alert is other than error.
				NLFXAppUtil.initializeDialogStyleSheets(styleSheets, false);
			}
		}
	}

	public static void initializeTitleBarIcon(final Stage stage) {
		NLFXAppUtil.initializeTitleBarIcon(stage);
	}

	public static void initializeDialogOwner(final Dialog<?> dialog) {
		if (dialog == null) {
			return;
		}

		if (mainStage != null) {
			dialog.initOwner(mainStage);

			// The handler reads mainStage as the dialog is about to show, so a minimized main
			// window is restored first and the owned dialog does not appear with an iconified
			// owner. setOnShowing replaces any handler set earlier the same way on this dialog.
			dialog.setOnShowing(event -> {
				if (mainStage.isIconified()) {
					mainStage.setIconified(false);
				}
			});
		}
	}

	/**
	 * JavaFX calls init on the launcher thread before start, so no stage exists yet and the steps
	 * run strictly in order. DuplexMonitor is initialized here because start later asks
	 * DuplexMonitor.getInstance().mayDuplex().
	 */
	@Override
	public void init() {
		// moving old system files -----
		InitUtilSystemFiles.moveSystemFiles();

		// setting log files -----
		InitUtilLogFiles.setLogFiles();

		// showing running time -----
		System.out.println(new StringBuilder(">>> Initialize NanoLabo [")
				.append(LocalDateTime.now()).append("]").toString());

		// timer -----
		NLFXTimer.getInstance().start();

		// checking duplex -----
		DuplexMonitor.initialize();

		// toEnglishLocale -----
		Environments.toEnglishLocale();

		// deleting temporary files -----
		Environments.getTempFiles().deleteTemporaryFiles();

		// copying files -----
		InitUtilCopyFiles.copyFiles();

		// preparing binary files on Linux OS -----
		InitUtilLinuxBinaries.prepareLinuxBinaries();

		// set binary paths -----
		InitUtilBinaryPath.setBinaryPath();

		// initializing proxy-server ----
		ProxyServer.getInstance().initialize();

		// initializing SSH-servers -----
		InitUtilSSHServers.initializeSSHServers();

		// for Windows -----
		if (Environments.isWindows()) {
			// Windows uses the application user model ID to group the process's taskbar entries.
			// Throwable is caught because a failed native call can surface as an Error rather than
			// an Exception; it only prints a trace and init still finishes.
			try {
				Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(new WString("AdvanceSoft.NanoLabo"));

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void start(final Stage primaryStage) {
		// showing running time -----
		System.out.println(new StringBuilder(">>> Start NanoLabo [")
				.append(LocalDateTime.now()).append("]").toString());

		// mainStage is set first so the dialog helpers used later in this method find an owner.
		// Any exception from here on, including a failed FXML load, is printed and start returns,
		// so the stage may never be shown.
		try {
			// setting stage -----
			mainStage = primaryStage;

			// initializing WebEngine -----
			WebEngineFactory.getInstance().touchAllWebEngines();

			// making controller -----
			NLFXMainController controller = new NLFXMainController();

			// loading FXML -----
			FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXMain.fxml"));
			// The controller is supplied in code, so the FXML must not also name one with
			// fx:controller, or FXMLLoader rejects the load.
			fxmlLoader.setController(controller);
			Parent root = fxmlLoader.load();

			// making scene -----
			Scene scene = new Scene(root);
			// The string matches Application.STYLESHEET_MODENA; the scene's default sheets added
			// next layer on top of this platform theme.
			this.setUserAgentStylesheet("MODENA");
			NLFXMain.initializeStyleSheets(scene);
			mainStage.setScene(scene);

			// setting controller -----
			controller.setStage(mainStage);

			// making explorer -----
			controller.setExplorer(new NLFXExplorer(controller));

			// setting converter for WebBrowserJxB -----
			WebBrowserJxB.setSavingFileConverter(file -> {
				// Maps a file name being saved from the browser to a file in the folder from
				// getPseudosPath. Only names ending in .upf qualify, after trimming and in any
				// letter case (Si.UPF counts), and every other name yields null.
				file = file == null ? null : file.trim();
				if (file != null && file.toLowerCase().endsWith(".upf")) {
					File pseudosDir = new File(Environments.getFilePaths().getPseudosPath(), "");
					File pseudoFile = new File(Environments.getFilePaths().getPseudosPath(), file);
					// Rejects names that climb out of the folder. With folder p, Si.upf resolves
					// to p/Si.upf and is returned, while ../Si.upf normalizes to a path outside p
					// and falls through to null.
					if (isInsideFolder(pseudosDir, pseudoFile)) {
						return pseudoFile;
					}
				}

				return null;
			});

			// setting function for searching material -----
			WebBrowserJxB.setSearchingMaterial(material -> {
				// Null or blank queries are ignored, so the finder only runs with a trimmed,
				// non-empty material name.
				material = material == null ? null : material.trim();
				if (material != null && !material.isEmpty()) {
					controller.runMaterialsFinder(material);
				}
			});

			// setting initializer for atoms-dialog -----
			AtomsDialogInitializer.getInstance().setDialogInitializing(dialog -> {
				// Each atoms dialog gets the same styling and owner as the application's own
				// dialogs before the controller places it onto a tab.
				if (dialog != null) {
					NLFXMain.initializeStyleSheets(dialog);
					NLFXMain.initializeDialogOwner(dialog);
					controller.putDialogOntoTab(dialog);
				}
			});

			// setting Jupyter-viewer -----
			AtomsToJupyter.setJupyterOpening((jupyterMode, jupyterScript) -> {
				// Only whether a script was given reaches the controller, not the script text
				// itself.
				controller.showJupyter(jupyterMode, jupyterScript != null);
			});

			// starting inquiry manager -----
			if (!DuplexMonitor.getInstance().mayDuplex()) {
				// Runs only in a process not flagged as a possible second instance; a flagged
				// process gets the warning alert at the end instead.
				InquiryManager.getInstance().start(controller);
			}

			// setting icon and showing stage -----
			NLFXMain.initializeTitleBarIcon(mainStage);
			mainStage.show();

			// The debug dialog wins when both flags are set. The pane is docked only when the FXML
			// root is a BorderPane, and null pane content clears the right region.
			if (Environments.getDebug().isDebugDialog()) {
				NLFXDebugDialog debugDialog = NLFXDebugFactory.getInstance().getDialog(controller);
				if (debugDialog != null) {
					debugDialog.show();
				}

			} else if (Environments.getDebug().isDebugPane()) {
				NLFXDebugPane debugPane = NLFXDebugFactory.getInstance().getPane(controller);
				Node debugNode = debugPane == null ? null : debugPane.getContent();
				if (root instanceof BorderPane) {
					((BorderPane) root).setRight(debugNode);
				}
			}

			// de-quarantine for MacOS -----
			if (Environments.isMac()) {
				MacOSDequarantiner dequarantiner = MacOSDequarantiner.getInstance();
				// A null dequarantiner is tolerated, and dequarantine runs only when quarantine is
				// reported.
				if (dequarantiner != null && dequarantiner.isQuarantined()) {
					dequarantiner.dequarantine();
				}
			}

			// starting offline downloader -----
			OfflineDownloader.getInstance(controller).start();

			// checking license -----
			NLFXLicenseChecker.getInstance(controller).checkLicenseLazy();

			// upgrade -----
			UpgradeChecker.getInstance().checkToUpgrade();

			// version check of Advance/NanoLabo Tool -----
			InitUtilNanoLaboTool.checkVersionOfNanoLaboTool();

			// showing initial files -----
			InitUtilOpenFiles.showInitialFiles(this, controller);

			// check duplex and show warning -----
			if (DuplexMonitor.getInstance().mayDuplex()) {
				// Shown without blocking after the main stage is up; it is owned by that stage and
				// styled through the dialog sheets with the non-error flag.
				Alert alert = new Alert(Alert.AlertType.WARNING);
				NLFXMain.initializeStyleSheets(alert);
				NLFXMain.initializeDialogOwner(alert);
				alert.setHeaderText("Advance/NanoLabo is already running on this machine.");
				alert.setContentText(new StringBuilder(
						"- Some properties which you will set in this process will not be saved.")
								.append(System.lineSeparator())
								.append("- Python's API of Advance/NanoLabo does not work.")
								.append(System.lineSeparator())
								.append("- Cookies of web browser does not work.").toString());
				alert.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares absolute, normalized paths element by element, so p/../q/x counts as q/x and a
	 * sibling folder pp is not inside p. The folder itself is excluded, which leaves only its
	 * descendants.
	 */
	private static boolean isInsideFolder(final File folder, final File file) {
		Path folderPath = folder.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
	}

	public static void main(String[] args) {
		// Logging is configured before launch, so init and start already log through it.
		PropertyConfigurator.configure(NLFXMain.class.getResource("log4j.properties"));

		launch(args);
	}

}
