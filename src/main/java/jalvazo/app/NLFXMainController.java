/*
 * Controls the main window. The FXML loader injects the menu bar, explorer pane, tab pane and home
 * tab, and the stage and explorer are handed in later through setters, so every method checks them
 * for null. Each tab records what it shows in its user data: a project controller, a web browser,
 * a Jupyter view or a grand project view. Grand project tabs also keep their GrandProject under
 * the GrandProject.class key of their properties, and the lookups such as findProjectTab,
 * getProjectController and getCurrentGrandProject rely on these two places. Opening a file,
 * project, grand project or Jupyter view reuses a matching tab when one exists and otherwise adds
 * and selects a new one. quitSystem stops the browsers, closes the window, and ends the JavaFX
 * platform and then the JVM.
 */
package jalvazo.app;

import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.grand.NLFXGrandProject;
import jalvazo.app.grand.NLFXGrandProjectController;
import jalvazo.app.grand.NLFXGrandProjectFactory;
import jalvazo.app.jupyter.NLFXJupyter;
import jalvazo.app.menu.NLFXTopMenu;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.env.Environments;
import jalvazo.com.fx.FXThread;
import jalvazo.com.jupyter.JupyterMode;
import jalvazo.com.webbrowser.WebBrowser;
import jalvazo.com.webbrowser.WebBrowserFactory;
import jalvazo.project.Project;
import jalvazo.project.grand.GrandProject;
import jalvazo.project.grand.neuralmd.NMDProject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class NLFXMainController implements Initializable {

	private static final String STAGE_TITLE = "Advance/NanoLabo";

	private static final String WEB_TAB_TITLE = "Web";

	/**
	 * Pixels between the tab area's top-left corner on screen and an atoms dialog: with the tab
	 * area at (200, 100) the dialog goes to (208, 108).
	 */
	private static final double DIALOG_OFFSET = 8.0;

	/**
	 * Milliseconds, so 3 s, that quitSystem waits before forcing the JVM to end.
	 */
	private static final long QUIT_TIME = 3000L;

	@FXML
	private MenuBar menuBar;

	@FXML
	private BorderPane explorerPane;

	@FXML
	private TabPane tabPane;

	@FXML
	private Tab homeTab;

	private Stage stage;

	private NLFXExplorer explorer;

	public NLFXMainController() {
		// Both stay null until setStage and setExplorer are called; until then the methods below
		// do nothing, or pass null on.
		this.stage = null;
		this.explorer = null;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// FXMLLoader calls this after the @FXML fields are injected, so the menu bar can be filled
		// here.
		this.setupMenuBar();
	}

	private void setupMenuBar() {
		if (this.menuBar == null) {
			return;
		}

		NLFXTopMenu topMenu = null;
		try {
			// If the menu cannot be built, the menu bar stays empty but the window still opens.
			topMenu = new NLFXTopMenu(this);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (Environments.isMac()) {
			// On macOS the menus move to the system menu bar and are taken from extractMenusForMac
			// rather than from getMenu.
			this.menuBar.setUseSystemMenuBar(true);
			this.menuBar.getMenus().setAll(topMenu.extractMenusForMac());

		} else {
			this.menuBar.getMenus().setAll(topMenu.getMenu());
		}
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		if (this.stage == null) {
			return;
		}

		// The window's close button and the shortcut below both lead to quitSystem, so closing the
		// window shuts the whole program down.
		this.stage.setTitle(STAGE_TITLE);
		this.stage.setOnCloseRequest(event -> this.quitSystem());

		Scene scene = this.stage.getScene();
		// The accelerator is set only when the stage already has its scene, so the scene must be
		// set before this call.
		if (scene != null) {
			// the shortcut shown on the Quit item of the top menu
			scene.getAccelerators().put(new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN),
					() -> this.quitSystem());
		}
	}

	public Stage getStage() {
		return this.stage;
	}

	public void setExplorer(NLFXExplorer explorer) {
		this.explorer = explorer;

		if (this.explorerPane != null) {
			// A null explorer clears the left pane.
			this.explorerPane.setCenter(this.explorer == null ? null : this.explorer.getNode());
		}
	}

	public void setMinimized(boolean minimized) {
		if (this.stage != null) {
			this.stage.setIconified(minimized);
		}
	}

	public void setFullScreen(boolean fullScreen) {
		if (this.stage != null) {
			this.stage.setFullScreen(fullScreen);
		}
	}

	public void showHome() {
		if (this.tabPane != null && this.homeTab != null) {
			this.tabPane.getSelectionModel().select(this.homeTab);
		}
	}

	// gives the explorer to the action when the home tab is selected (now, if it is).
	public void offerOnHomeTabSelected(Consumer<NLFXExplorer> action) {
		if (action == null) {
			return;
		}

		// If there is no home tab, or it is already selected, the action runs at once; the
		// explorer may still be null then.
		if (this.homeTab == null || this.homeTab.isSelected()) {
			action.accept(this.explorer);
			return;
		}

		this.homeTab.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					// The listener removes itself on the first selection, so the action runs at
					// most once.
					homeTab.selectedProperty().removeListener(this);
					action.accept(explorer);
				}
			}
		});
	}

	public void showWebPage(String url) {
		// A blank or null URL opens no tab.
		url = url == null ? null : url.trim();
		if (url == null || url.isEmpty()) {
			return;
		}

		WebBrowser webBrowser = this.createWebBrowserTab();
		if (webBrowser != null) {
			webBrowser.load(url);
		}
	}

	// a new tab with a web browser; windows opened by its pages become new tabs too
	public WebBrowser createWebBrowserTab() {
		if (this.tabPane == null) {
			return null;
		}

		WebBrowser webBrowser = WebBrowserFactory.getInstance().getWebBrowser(this.stage);
		if (webBrowser == null) {
			return null;
		}

		// The browser is kept as the tab's user data, which is where quitSystem looks for browsers
		// to stop.
		Tab tab = new Tab(WEB_TAB_TITLE, webBrowser.getView());
		tab.setUserData(webBrowser);
		tab.setOnClosed(event -> webBrowser.stop());

		webBrowser.addOnTitleChanged(title -> {
			// A null or blank page title falls back to "Web".
			tab.setText(title == null || title.isBlank() ? WEB_TAB_TITLE : title.trim());
		});

		webBrowser.setOnOnselfClosed(() -> {
			this.tabPane.getTabs().remove(tab);
			webBrowser.stop();
		});

		// Each window a page asks to open is answered by another call of this method, so each such
		// window gets its own tab.
		webBrowser.setOnWindowOpened((webBrowser_, asPopup) -> this.createWebBrowserTab());

		this.tabPane.getTabs().add(tab);
		this.tabPane.getSelectionModel().select(tab);
		return webBrowser;
	}

	// the search of the Materials Project for a material (e.g. a formula)
	public void runMaterialsFinder(String material) {
		material = material == null ? null : material.trim();
		// The material is URL-encoded in UTF-8 and appended to the Materials Project address, so
		// "Fe2 O3" is sent as "Fe2+O3".
		if (material != null && !material.isEmpty()) {
			this.showWebPage(Environments.getWebsites().getMaterialsProjectWebsite()
					+ URLEncoder.encode(material, StandardCharsets.UTF_8));
		}
	}

	// the Jupyter tab of the mode (its URL is a setting of NLFXJupyterSettingDialog); reloaded when a structure was uploaded
	public void showJupyter(JupyterMode jupyterMode, boolean withScript) {
		if (jupyterMode == null || this.tabPane == null) {
			return;
		}

		// There is one tab per Jupyter mode: an existing one is selected, and its browser is
		// reloaded only when withScript is true.
		for (Tab tab : this.tabPane.getTabs()) {
			if (tab.getUserData() instanceof NLFXJupyter && ((NLFXJupyter) tab.getUserData()).getJupyterMode() == jupyterMode) {
				this.tabPane.getSelectionModel().select(tab);
				WebBrowser webBrowser = ((NLFXJupyter) tab.getUserData()).getWebBrowser();
				if (withScript && webBrowser != null) {
					webBrowser.reload();
				}
				return;
			}
		}

		NLFXJupyter jupyter = null;
		try {
			jupyter = new NLFXJupyter(this, jupyterMode);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		WebBrowser webBrowser = jupyter.getWebBrowser();
		// MATLANTIS tabs are titled "Matlantis", and every other mode is titled "Jupyter".
		Tab tab = new Tab(jupyterMode == JupyterMode.MATLANTIS ? "Matlantis" : "Jupyter", jupyter.getNode());
		tab.setUserData(jupyter);
		tab.setOnClosed(event -> webBrowser.stop());
		this.tabPane.getTabs().add(tab);
		this.tabPane.getSelectionModel().select(tab);
	}

	public Project showFile(String path) {
		return path == null || path.isEmpty() ? null : this.showFile(new File(path));
	}

	// opens a structure file or a project folder in a project tab (from any thread); a message tells why it cannot
	public Project showFile(File file) {
		if (file == null) {
			return null;
		}

		// Off the FX thread, the call is run again through FXThread and its result is returned,
		// because tabs and alerts must be made on the FX thread.
		if (!Platform.isFxApplicationThread()) {
			return new FXThread<Project>(() -> this.showFile(file)).getResult();
		}

		Project project = null;
		try {
			// A neural MD folder opens as a grand project and the method returns null, since no
			// Project stands for it.
			if (NMDProject.isNMDProject(file)) {
				this.showGrandProject(NMDProject.readProject(file));
				return null;
			}
			project = Project.readProject(file);

		} catch (IOException | ZeroVolumCellException e) {
			e.printStackTrace();
			// A read error or a cell of zero volume is shown in an error alert naming the file,
			// and null is returned.
			Alert alert = new Alert(Alert.AlertType.ERROR);
			NLFXMain.initializeStyleSheets(alert);
			NLFXMain.initializeDialogOwner(alert);
			alert.setHeaderText("Cannot open " + file.getName());
			alert.setContentText(e.getMessage());
			alert.show();
			return null;
		}

		// The project returned is the one actually shown, which may belong to an existing tab, and
		// the explorer is refreshed for it.
		Project shownProject = this.showProject(project);
		this.refreshProjectOnExplorer(shownProject);
		return shownProject;
	}

	public Project showProject(Project project) {
		return this.showProject(project, true);
	}

	// shows the project in its tab (the tab of the same project if shown already, whose project is returned);
	// recorded: put into the recently used list
	public Project showProject(Project project, boolean recorded) {
		if (project == null || this.tabPane == null) {
			return null;
		}

		// A project that is already shown (by isSameAs) reuses its tab instead of getting a second
		// one.
		Tab tab = this.findProjectTab(project);
		if (tab == null) {
			NLFXProjectController projectController = null;
			try {
				projectController = new NLFXProjectController(this, project);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			NLFXProjectController projectController_ = projectController;
			tab = new Tab(project.getDirectory().getName(), projectController.getNode());
			tab.setUserData(projectController);
			// Closing the tab detaches its controller; the copy in projectController_ exists
			// because a lambda can use only effectively final variables.
			tab.setOnClosed(event -> projectController_.detach());
			projectController.setTab(tab);
			this.tabPane.getTabs().add(tab);
		}

		this.tabPane.getSelectionModel().select(tab);
		// The folder enters the recently used list only when recorded is true and an explorer is
		// present.
		if (recorded && this.explorer != null) {
			this.explorer.addRecentlyUsed(project.getDirectory());
		}

		// The project is taken from the tab's controller rather than from the argument, so an
		// existing tab gives back its own project.
		return ((NLFXProjectController) tab.getUserData()).getProject();
	}

	private Tab findProjectTab(Project project) {
		for (Tab tab : this.tabPane.getTabs()) {
			// Only tabs whose user data is a project controller can match, so web, Jupyter and
			// grand project tabs are passed over.
			Object userData = tab == null ? null : tab.getUserData();
			if (userData instanceof NLFXProjectController && ((NLFXProjectController) userData).getProject().isSameAs(project)) {
				return tab;
			}
		}

		return null;
	}

	// closes the tab of the project; false if it has none
	public boolean hideProject(Project project) {
		Tab tab = project == null || this.tabPane == null ? null : this.findProjectTab(project);
		if (tab == null) {
			return false;
		}

		// After the tab is removed from the list, its controller is detached directly here.
		this.tabPane.getTabs().remove(tab);
		((NLFXProjectController) tab.getUserData()).detach();
		return true;
	}

	public List<Project> getShownProjects() {
		List<Project> projects = new ArrayList<>();
		// Projects come back in tab order; with no tab pane the list is empty.
		for (Tab tab : this.tabPane == null ? new ArrayList<Tab>() : this.tabPane.getTabs()) {
			Object userData = tab == null ? null : tab.getUserData();
			if (userData instanceof NLFXProjectController) {
				projects.add(((NLFXProjectController) userData).getProject());
			}
		}

		return projects;
	}

	public Project getCurrentProject() {
		NLFXProjectController projectController = this.getProjectController();
		return projectController == null ? null : projectController.getProject();
	}

	// the controller of the selected tab, if it is a project's
	public NLFXProjectController getProjectController() {
		// Grand project tabs hold no project controller, so for them this returns null.
		Tab tab = this.tabPane == null ? null : this.tabPane.getSelectionModel().getSelectedItem();
		Object userData = tab == null ? null : tab.getUserData();
		return userData instanceof NLFXProjectController ? (NLFXProjectController) userData : null;
	}

	public NLFXProjectController getProjectController(Project project) {
		Tab tab = project == null || this.tabPane == null ? null : this.findProjectTab(project);
		return tab == null ? null : (NLFXProjectController) tab.getUserData();
	}

	// shows the files of a project anew in the explorer (after it has been saved or changed)
	public void refreshProjectOnExplorer(Project project) {
		if (project != null && this.explorer != null) {
			this.explorer.refresh();
		}
	}

	// the grand project of the selected tab (a grand project's tab keeps it in its properties)
	public GrandProject getCurrentGrandProject() {
		Tab tab = this.tabPane == null ? null : this.tabPane.getSelectionModel().getSelectedItem();
		// Grand project tabs keep their GrandProject under this key, while their user data is the
		// view.
		Object project = tab == null ? null : tab.getProperties().get(GrandProject.class);
		return project instanceof GrandProject ? (GrandProject) project : null;
	}

	// shows the grand project in its tab (the tab of the same folder if shown already); false if it cannot
	public boolean showGrandProject(GrandProject project) {
		if (project == null || this.tabPane == null) {
			return false;
		}

		for (Tab tab : this.tabPane.getTabs()) {
			Object shown = tab.getProperties().get(GrandProject.class);
			// Two grand projects count as the same when their folders are equal.
			if (shown instanceof GrandProject && ((GrandProject) shown).getDirectory().equals(project.getDirectory())) {
				this.tabPane.getSelectionModel().select(tab);
				return true;
			}
		}

		NLFXGrandProject<?, ?> grandProject = null;
		try {
			grandProject = new NLFXGrandProjectFactory(this).generate(project);
		} catch (IOException e) {
			// If the view cannot be made, the error is printed and, as with a null from the
			// factory, the method returns false.
			e.printStackTrace();
		}
		if (grandProject == null) {
			return false;
		}

		NLFXGrandProjectController controller = grandProject.getController();
		Tab tab = new Tab(project.getDirectory().getName(), grandProject.getNode());
		tab.setUserData(grandProject);
		tab.getProperties().put(GrandProject.class, project);
		// The controller hears each selection change, so it can act only while its tab is showing.
		tab.selectedProperty().addListener((o, oldValue, selected) -> {
			if (selected) {
				controller.toBeShown();
			} else {
				controller.toBeHidden();
			}
		});
		tab.setOnClosed(event -> controller.detach());
		NLFXGrandProject<?, ?> grandProject_ = grandProject;
		grandProject.getNode().setOnKeyPressed(event -> grandProject_.onKeyPressedWithTab(event));
		this.tabPane.getTabs().add(tab);
		this.tabPane.getSelectionModel().select(tab);
		return true;
	}

	// an atoms dialog is shown over the tab area, not over the explorer
	public void putDialogOntoTab(Dialog<?> dialog) {
		if (dialog == null || this.tabPane == null) {
			return;
		}

		// The position is set once the dialog is shown. localToScreen gives null while the tab
		// pane is in no window, and the dialog then keeps its own place.
		dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> {
			Bounds bounds = this.tabPane.localToScreen(this.tabPane.getBoundsInLocal());
			if (bounds != null) {
				dialog.setX(bounds.getMinX() + DIALOG_OFFSET);
				dialog.setY(bounds.getMinY() + DIALOG_OFFSET);
			}
		});
	}

	public void quitSystem() {
		if (this.tabPane != null) {
			// Only tabs whose user data is a WebBrowser, which are the ones made by
			// createWebBrowserTab, are stopped here.
			for (Tab tab : this.tabPane.getTabs()) {
				Object userData = tab == null ? null : tab.getUserData();
				if (userData instanceof WebBrowser) {
					((WebBrowser) userData).stop();
				}
			}
		}

		if (this.stage != null) {
			this.stage.close();
		}

		Platform.exit();

		// threads waiting for the end of Life would hold the JVM: it ends after QUIT_TIME in any case
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(QUIT_TIME);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			System.exit(0);
		});

		// Being a daemon, the thread does not itself keep the JVM alive, so an earlier normal exit
		// is not delayed.
		thread.setDaemon(true);
		thread.start();
	}
}
