/*
 * Runs one project tab: an atoms viewer in the centre, a collapsible menu whose items come from
 * the ViewerActions chosen by the project's mode, and an editor pane at the right. Modes other
 * than NORMAL form a stack in four parallel deques. Opening an input file, modeler, designer or
 * result view pushes an entry, and going back pops it and restores the editor and overlay nodes of
 * the entry beneath. Whenever the project's mode changes, the stack is unwound and the menu
 * rebuilt. Saving, screenshots, Jupyter upload, grand project creation and downloads of remote
 * results are handled here too, with failures reported in alerts.
 */
package jalvazo.app.project;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.viewer.NLFXViewerIcon;
import jalvazo.app.project.viewer.NLFXViewerItem;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.designer.NLFXDesigner;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.app.project.viewer.inputfile.NLFXInputFileController;
import jalvazo.app.project.viewer.lammps.LMViewerActions;
import jalvazo.app.project.viewer.manyqe.MQEViewerActions;
import jalvazo.app.project.viewer.modeler.NLFXModeler;
import jalvazo.app.project.viewer.nnm.NNMViewerActions;
import jalvazo.app.project.viewer.nnp.NNPViewerActions;
import jalvazo.app.project.viewer.qe.QEViewerActions;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.app.project.viewer.slhmc.HMCViewerActions;
import jalvazo.app.project.viewer.tb3.TB3ViewerActions;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.writer.AtomsToJupyter;
import jalvazo.app.project.editor.result.AllFilesDownloaded;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;
import jalvazo.project.qe.QEProject;
import jalvazo.run.RunningManager;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.ssh.qe.QESSHRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

// a project tab: the atoms viewer, the menu of the calculation kind, and an editor pane at the right
public class NLFXProjectController extends NLFXAppController {

	@FXML
	private BorderPane projectPane;

	@FXML
	private StackPane viewerPane;

	/**
	 * Hidden and shown by the menu button; closeMenus hides it.
	 */
	@FXML
	private VBox menuPane;

	@FXML
	private Button menuButton;

	@FXML
	private Label modeLabel;

	private Project project;

	private Node node;

	private Tab tab;

	private AtomsViewer atomsViewer;

	/**
	 * Rebuilt by refreshMode each time the project's mode changes, so menu actions always use the
	 * current mode's actions.
	 */
	private ViewerActions<?> viewerActions;

	// the modes shown over NORMAL, latest first, with their editor panes
	private Deque<AppMode> appModes;

	/**
	 * Parallel to appModes: the four deques always hold the same number of entries, pushed
	 * together in showOnEditorPane and popped together in goBackAppMode.
	 */
	private Deque<Node> editorNodes;

	// per mode: the node over the atoms viewer (or null) and what is done when the mode is left (or null)
	private Deque<Node> viewerNodes;

	/**
	 * A null entry means nothing is run when that mode is left.
	 */
	private Deque<Runnable> onGoneBacks;

	/**
	 * Set by showInputFile so that leaving INPUT_FILE can detach its controller.
	 */
	private NLFXInputFile<?> inputFile;

	/**
	 * Filled by reloadResult, and used only when no ResultAction shows the result itself.
	 */
	private ListView<File> resultList;

	private ResultAction<?> resultAction;

	/**
	 * Kept so detach can remove the same listener instance that was added.
	 */
	private Runnable onModeChanged;

	public NLFXProjectController(NLFXMainController mainController, Project project) throws IOException {
		super(mainController);

		if (project == null) {
			throw new IllegalArgumentException("project is null.");
		}

		this.project = project;
		this.tab = null;
		this.appModes = new LinkedList<>();
		this.editorNodes = new LinkedList<>();
		this.viewerNodes = new LinkedList<>();
		this.onGoneBacks = new LinkedList<>();

		FXMLLoader loader = new FXMLLoader(NLFXProjectController.class.getResource("NLFXProject.fxml"));
		loader.setController(this);
		// Loading with this object as controller calls initialize, so the atoms viewer and menu
		// exist once the constructor returns.
		this.node = loader.load();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.atomsViewer = new AtomsViewer(this.project.getCell());
		this.viewerPane.getChildren().setAll(this.atomsViewer);

		this.menuButton.setOnAction(event -> {
			// Visibility and managed state change together, so a hidden menu also gives up its
			// layout space.
			boolean visible = !this.menuPane.isVisible();
			this.menuPane.setVisible(visible);
			this.menuPane.setManaged(visible);
		});

		this.onModeChanged = () -> {
			// Mode changes may be reported from any thread; the refresh always runs on the JavaFX
			// thread.
			if (Platform.isFxApplicationThread()) {
				this.refreshMode();
			} else {
				Platform.runLater(() -> this.refreshMode());
			}
		};
		this.project.addOnModeChanged(this.onModeChanged);
		this.refreshMode();
	}

	// the actions of the project's calculation kind (the common items for a kind without its own)
	protected ViewerActions<?> createViewerActions() {
		// The modes are checked in order; any mode not listed here, null included, falls through
		// to CommonViewerActions.
		if (this.project.getMode() == ProjectMode.NNP) {
			return new NNPViewerActions(this.project, this);
		}

		if (this.project.getMode() == ProjectMode.NNMetropolis) {
			return new NNMViewerActions(this.project, this);
		}

		if (this.project.getMode() == ProjectMode.QuantumESPRESSO) {
			return new QEViewerActions(this.project, this);
		} else if (this.project.getMode() == ProjectMode.ManyQE) {
			return new MQEViewerActions(this.project, this);
		}

		if (this.project.getMode() == ProjectMode.SLHMC) {
			return new HMCViewerActions(this.project, this);
		}

		if (this.project.getMode() == ProjectMode.LAMMPS) {
			return new LMViewerActions(this.project, this);
		}

		if (this.project.getMode() == ProjectMode.ThreeBodyTB) {
			return new TB3ViewerActions(this.project, this);
		}
		return new CommonViewerActions(this.project, this);
	}

	private void refreshMode() {
		// The stack is unwound first, since its entries belong to the previous mode's actions.
		this.showAtomsViewer();
		this.viewerActions = this.createViewerActions();

		this.menuPane.getChildren().clear();
		NLFXViewerIcon icon = this.viewerActions.getViewerIcon();
		if (icon != null) {
			this.menuPane.getChildren().add(icon);
		}

		NLFXViewerItemSet itemSet = this.viewerActions.getViewerItemSet();
		for (NLFXViewerItem item : itemSet == null ? new NLFXViewerItem[0] : itemSet.getItems()) {
			// Items hidden for this project are left out of the menu entirely.
			if (ViewerActions.isMenuHidden(this.project, item)) {
				continue;
			}
			// Each item, when chosen, acts on this controller.
			item.setOnAction(event -> item.select(this));
			this.menuPane.getChildren().add(item);
		}

		this.changeTitle();
	}

	public Node getNode() {
		return this.node;
	}

	public Project getProject() {
		return this.project;
	}

	public void setTab(Tab tab) {
		this.tab = tab;
		this.changeTitle();
	}

	@Override
	public Stage getStage() {
		return super.getStage();
	}

	public AtomsViewerInterface getAtomsViewer() {
		return this.atomsViewer;
	}

	public void changeTitle() {
		ProjectMode mode = this.project.getMode();
		// For a project in a folder named water whose mode short name is S, the tab reads "water
		// [S]"; a null mode gives "water []".
		String modeName = mode == null ? "" : mode.getShortName();
		if (this.modeLabel != null) {
			this.modeLabel.setText(modeName);
		}

		if (this.tab != null) {
			this.tab.setText(this.project.getDirectory().getName() + " [" + modeName + "]");
		}
	}

	public void closeMenus() {
		this.menuPane.setVisible(false);
		this.menuPane.setManaged(false);
	}

	public AppMode getAppMode() {
		// peek gives the most recently pushed mode.
		return this.appModes.isEmpty() ? AppMode.NORMAL : this.appModes.peek();
	}

	// shows the node at the right in the mode, over the current one
	public void showOnEditorPane(AppMode appMode, Node editorNode) {
		this.showOnEditorPane(appMode, editorNode, null, null);
	}

	// also puts the viewer node over the atoms viewer while the mode is shown
	public void showOnEditorPane(AppMode appMode, Node editorNode, Node viewerNode, Runnable onGoneBack) {
		// Such calls are ignored, so NORMAL is never pushed and the stack only holds real modes.
		if (appMode == null || appMode == AppMode.NORMAL || editorNode == null) {
			return;
		}

		this.appModes.push(appMode);
		this.editorNodes.push(editorNode);
		this.viewerNodes.push(viewerNode);
		this.onGoneBacks.push(onGoneBack);
		// The new editor replaces the current one at the right; the one below comes back when this
		// mode is left.
		this.projectPane.setRight(editorNode);
		// Resets the viewer pane to the atoms viewer plus the new top entry's viewer node,
		// dropping anything added by stackOnViewerPane.
		this.clearStackedsOnViewerPane();
	}

	public void goBackAppMode() {
		if (this.appModes.isEmpty()) {
			return;
		}

		AppMode appMode = this.appModes.pop();
		this.editorNodes.pop();
		this.viewerNodes.pop();
		Runnable onGoneBack = this.onGoneBacks.pop();
		// The callback runs after its entry is popped, so getAppMode already reports the mode
		// beneath.
		if (onGoneBack != null) {
			onGoneBack.run();
		}
		// Only when the mode left is INPUT_FILE is the input file's controller detached and
		// dropped.
		if (appMode == AppMode.INPUT_FILE && this.inputFile != null) {
			NLFXInputFileController<?> inputController = this.inputFile.getController();
			if (inputController != null) {
				inputController.detach();
			}
			this.inputFile = null;
		}

		// peek gives null once the stack is empty, which clears the right pane in NORMAL.
		this.projectPane.setRight(this.editorNodes.peek());
		this.clearStackedsOnViewerPane();
	}

	public void showAtomsViewer() {
		// Each goBackAppMode pops one entry, so the loop ends after as many rounds as there are
		// stacked modes.
		while (this.getAppMode() != AppMode.NORMAL) {
			this.goBackAppMode();
		}
	}

	public void stackOnViewerPane(Node stackedNode) {
		// A node already present is not added twice; stacked nodes last only until the next mode
		// change.
		if (stackedNode != null && !this.viewerPane.getChildren().contains(stackedNode)) {
			this.viewerPane.getChildren().add(stackedNode);
		}
	}

	public void clearStackedsOnViewerPane() {
		this.viewerPane.getChildren().setAll(this.atomsViewer);
		Node viewerNode = this.viewerNodes.peek();
		if (viewerNode != null) {
			this.viewerPane.getChildren().add(viewerNode);
		}
	}

	public void showInputFile() {
		NLFXInputFile<?> newInputFile = this.viewerActions.getInputFile();
		// Unwinds and shows only when the actions offer an input file; otherwise nothing changes.
		if (newInputFile != null) {
			this.showAtomsViewer();
			this.inputFile = newInputFile;
			this.showOnEditorPane(AppMode.INPUT_FILE, newInputFile.getNode());
		}
	}

	public void showAlternativeEditor() {
		AlternativeEditorAction<?> editorAction = this.viewerActions.getAlternativeEditorAction();
		if (editorAction != null) {
			this.showAtomsViewer();
			editorAction.showEditor();
		}
	}

	public void showModeler() {
		this.showAtomsViewer();
		this.showOnEditorPane(AppMode.MODELER, new NLFXModeler(this.project.getCell()).getNode());
	}

	public void showDesigner() {
		this.showAtomsViewer();
		this.showOnEditorPane(AppMode.DESIGNER, new NLFXDesigner(this.atomsViewer).getNode());
	}

	// the structure to the Jupyter server, named after the project, then the Jupyter tab
	public void uploadToJupyter() {
		new AtomsToJupyter(this.project.getCell()).uploadToJupyter(this.project.getDirectory().getName());
	}

	// the result explorer of the calculation, or else its files
	public void showResult() {
		this.showAtomsViewer();
		this.resultAction = this.viewerActions.getResultAction();
		// A ResultAction that shows the result itself wins. If it returns false, resultAction is
		// cleared and the plain file list is used, which decides the branch reloadResult takes.
		if (this.resultAction != null && this.resultAction.showResult()) {
			return;
		}

		this.resultAction = null;
		this.resultList = new ListView<>();
		this.resultList.setCellFactory(view -> new javafx.scene.control.ListCell<File>() {
			@Override
			protected void updateItem(File file, boolean empty) {
				super.updateItem(file, empty);
				// Empty cells must be cleared, since cells are reused while scrolling.
				this.setText(empty || file == null ? null : file.getName());
			}
		});
		// The actions may wrap the list in a view of their own; without one, the list itself goes
		// to the editor pane.
		Node resultView = this.viewerActions.getResultView(this.resultList);
		this.showOnEditorPane(AppMode.RESULT_EXPLORER, resultView == null ? this.resultList : resultView);
		this.reloadResult();
	}

	public void reloadResult() {
		if (this.getAppMode() == AppMode.RESULT_EXPLORER && this.resultAction != null) {
			this.resultAction.reload();
			return;
		}

		// Does nothing unless the result explorer is the top mode and the file list exists.
		if (this.getAppMode() != AppMode.RESULT_EXPLORER || this.resultList == null) {
			return;
		}

		SubProject subProject = this.viewerActions.getSubProject();
		// a job done on an always offline server is closed here, as a result explorer does; QE's results read from the server
		SSHJob<?> sshJob = this.project.getSSHJob();
		if (sshJob != null && sshJob.isCalculating() && sshJob.getStatus() == SSHJobStatus.DONE) {
			// Only a QE subproject gets its outputs read, for the running type whose name the job
			// stored as its "type" property; other subprojects loop over an empty array.
			for (QERunningType type : subProject instanceof QEProject ? QERunningType.values() : new QERunningType[0]) {
				if (type.name().equals(sshJob.getProperty("type"))) {
					QESSHRunner.readPWOutputs((QEProject) subProject, type.getSteps((QEProject) subProject, null), sshJob.getServer());
				}
			}
			// The job stops counting as calculating, so this branch runs only once per finished
			// job.
			sshJob.setCalculating(false);
			RunningManager.getInstance().fireNodesChanged();
		}

		File directory = subProject == null ? this.project.getDirectory() : subProject.getDirectory();
		// Entries whose names begin with a dot are skipped. listFiles gives null when the folder
		// is missing or unreadable, which leaves the list empty.
		File[] files = directory.listFiles(file -> !file.getName().startsWith("."));
		if (files != null) {
			// Sorted by path, which within one folder means by name.
			Arrays.sort(files);
		}
		this.resultList.getItems().setAll(files == null ? new File[0] : files);
	}

	public void runCalculation() {
		Dialog<?> runDialog = this.viewerActions.getRunDialog();
		if (runDialog != null) {
			// Blocks until the dialog closes; actions without a run dialog make this do nothing.
			runDialog.showAndWait();
		}
	}

	public boolean saveFile() {
		boolean saved = this.project.saveFile();
		if (!saved) {
			showError("Cannot save the project.", this.project.getDirectoryPath());
		}

		// The explorer is refreshed whether or not the save succeeded.
		this.refreshOnExplorer();
		return saved;
	}

	public void saveAsFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save As (a new project folder)");
		fileChooser.setInitialDirectory(new File(Environments.getProjectsPath()));
		fileChooser.setInitialFileName(this.project.getDirectory().getName() + "_copy");
		File directory = fileChooser.showSaveDialog(this.getStage());
		if (directory != null) {
			this.saveAsFile(directory);
		}
	}

	// the project moves to the new folder, which must not hold a project yet
	public boolean saveAsFile(File directory) {
		boolean saved = this.project.saveAsFile(directory);
		if (!saved) {
			showError("Cannot save the project as a new one.", directory == null ? null : directory.getPath());
		}

		// The tab title follows the folder name, which a successful Save As changes.
		this.changeTitle();
		this.refreshOnExplorer();
		return saved;
	}

	private void refreshOnExplorer() {
		if (this.mainController != null) {
			this.mainController.refreshProjectOnExplorer(this.project);
		}
	}

	public void screenShot() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Screen Shot");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("PNG image (*.png)", "*.png"));
		fileChooser.setInitialFileName(this.project.getDirectory().getName() + ".png");
		File file = fileChooser.showSaveDialog(this.getStage());
		if (file != null && !this.screenShot(file)) {
			showError("Cannot save the screen shot.", file.getPath());
		}
	}

	// writes the atoms viewer as a PNG image
	public boolean screenShot(File file) {
		// The snapshot covers only the atoms viewer, not the menu or the editor pane.
		WritableImage image = this.atomsViewer.snapshot(null, null);
		int width = (int) image.getWidth();
		int height = (int) image.getHeight();
		// An empty snapshot or no file returns false without writing.
		if (file == null || width < 1 || height < 1) {
			return false;
		}

		// One ARGB int per pixel, in rows of width pixels: an 800 by 600 view needs 480,000 ints,
		// copied into the image with the same row stride.
		int[] pixels = new int[width * height];
		image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		bufferedImage.setRGB(0, 0, width, height, pixels, 0, width);
		try {
			// ImageIO.write returns false when no PNG writer is found, so that also counts as
			// failure.
			return ImageIO.write(bufferedImage, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void changeCalculation() {
		// The current mode is preselected; cancelling leaves the mode unchanged.
		ChoiceDialog<ProjectMode> dialog = new ChoiceDialog<>(this.project.getMode(), ProjectMode.values());
		NLFXMain.initializeStyleSheets(dialog);
		NLFXMain.initializeDialogOwner(dialog);
		dialog.setHeaderText("Calculation of " + this.project.getDirectory().getName());
		Optional<ProjectMode> optMode = dialog.showAndWait();
		if (optMode != null && optMode.isPresent()) {
			this.project.setMode(optMode.get());
			this.refreshOnExplorer();
		}
	}

	// a NeuralMD grand project with this project as its sample, shown in its tab
	public void createGrandProject() {
		try {
			// The project is saved before the grand project is made from it.
			this.project.saveFile();
			this.mainController.showGrandProject(NMDProject.createProject(this.project));
		} catch (IOException e) {
			e.printStackTrace();
			showError("Cannot make a grand project.", e.getMessage());
		}
	}

	// the result files of the calculation on its server: left to the offline downloader (toOffline), or fetched now
	public void downloadAllFiles(boolean toOffline, AllFilesDownloaded onDownloaded) {
		SSHServer server = this.project.getRemoteSSHServer();
		// With toOffline, the project goes offline when it can, and the callback gets true only if
		// there is a server. With no server and no toOffline, the callback gets false. Either way
		// it runs later on the JavaFX thread.
		if (toOffline || server == null) {
			if (toOffline && this.project.canGoOffline()) {
				this.project.goOffline();
			}
			Platform.runLater(() -> onDownloaded.onAllFilesDownloaded(server != null && toOffline));
			return;
		}

		// Downloading runs off the JavaFX thread, and the result is handed back to that thread
		// through runLater.
		Thread thread = new Thread(() -> {
			boolean downloaded = false;
			try {
				downloadFolder(server, server.getPathOnServer(this.project.getDirectoryPathForRemote()), this.project.getDirectory());
				downloaded = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A final copy, since the lambda cannot capture the reassigned variable.
			boolean downloaded_ = downloaded;
			Platform.runLater(() -> onDownloaded.onAllFilesDownloaded(downloaded_));
		});
		// Daemon, so a download in progress does not keep the application from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	private static void downloadFolder(SSHServer server, String remoteDir, File directory) throws IOException {
		for (SSHServer.Entry entry : server.list(remoteDir)) {
			File file = new File(directory, entry.getName());
			// A remote folder is entered only if the local folder exists or can be made; if making
			// it fails, that folder is skipped.
			if (entry.isDirectory() && (file.isDirectory() || file.mkdirs())) {
				// Remote paths are joined with a slash, whatever the local separator.
				downloadFolder(server, remoteDir + "/" + entry.getName(), file);
			} else if (!entry.isDirectory()) {
				server.download(remoteDir + "/" + entry.getName(), file);
			}
		}
	}

	// called when the tab is closed
	public void detach() {
		// Unwinding runs every stacked onGoneBack and detaches an open input file before the
		// listener is removed.
		this.showAtomsViewer();
		this.project.removeOnModeChanged(this.onModeChanged);
	}

	private static void showError(String header, String content) {
		Alert alert = new Alert(AlertType.ERROR);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);
		alert.setHeaderText(header);
		alert.setContentText(content);
		// Non-blocking, like the other alerts here.
		alert.show();
	}

	// the items every calculation kind has, for a kind without actions of its own
	private static final class CommonViewerActions extends ViewerActions<SubProject> {

		private CommonViewerActions(Project project, NLFXProjectController controller) {
			super(project, controller);
		}

		@Override
		protected SubProject createSubProject() {
			// The project's own subproject, used as it is.
			return this.project.getSubProject();
		}

		@Override
		protected NLFXViewerItemSet createViewerItemSet() {
			return new NLFXViewerItemSet() {
				@Override
				public NLFXViewerItem[] getItems() {
					return new NLFXViewerItem[] { this.getAtomsViewerItem(), this.getModelerItem(), this.getJupyterItem(), this.getDesignerItem(),
							this.getSaveFileItem(), this.getSaveAsFileItem(), this.getScreenShotItem(), this.getChangeCalcItem() };
				}
			};
		}

		@Override
		protected NLFXViewerIcon createViewerIcon() {
			ProjectMode mode = this.project.getMode();
			return new NLFXViewerIcon(SVGLibrary.SVGData.CALCULATOR, mode == null ? "" : mode.getShortName(),
					NLFXViewerIcon.getColorStyle("white", "derive(steelblue, -20.0%)", "derive(gray, -14.0%)")) {
			};
		}

		@Override
		protected NLFXInputFile<?> createInputFile(NLFXProjectController prjCon, SubProject subPrj) {
			// Null, so showInputFile does nothing for such a project.
			return null;
		}

		@Override
		protected Dialog<?> createRunDialog(SubProject subPrj) {
			// Null, so runCalculation opens no dialog.
			return null;
		}
	}
}
