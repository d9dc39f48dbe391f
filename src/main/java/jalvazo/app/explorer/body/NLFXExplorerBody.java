/*
 * Drives the explorer's tree. reload builds the top items for the current mode and puts them under
 * a hidden root, carrying over which folders were open. Folders get a placeholder child and list
 * their entries only when expanded: local folders from disk, server folders over SSH on a
 * background thread. Copy, cut and paste keep the clipped files in this object and act on the file
 * system, and paste, delete and making a folder each end in reload. The recently used list is
 * static and stored as a property, and the calculating mode asks the registered job listers and
 * reloads whenever the running manager reports changed nodes.
 */
package jalvazo.app.explorer.body;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.body.menuitem.NLFXCopyFilesMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXCutFilesMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXDeleteFilesMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXDeleteJobsMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXDeleteWebsMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXJupyterLabMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXMakeDirectoryMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXMaterialsProjectMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXOpenFileMenuItem;
import jalvazo.app.fileview.NLFXFileViewDialog;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.icon.NLFXRunningIcon;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.matdb.MaterialsProjectUtil;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.run.RunningManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;

// the tree of the explorer: the projects folder, recently used projects, machines, jobs, search results or web data.
public class NLFXExplorerBody {

	/**
	 * The order of the constants is the order shown in the mode chooser.
	 */
	public static enum Mode {
		EXPLORER("Explorer"), RECENTLY_USED("Recently used"), MACHINES("Machines"), CALCULATING("Calculating"),
		SEARCHED("Searched"), WEB("Web");

		/**
		 * The title is what toString returns, so it is what the mode chooser shows.
		 */
		private String title;

		private Mode(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return this.title;
		}
	}

	private static final String PROP_RECENTLY_USED = "explorer_recently_used";

	/**
	 * At most 20 entries are kept in the stored list.
	 */
	private static final int MAX_RECENTLY_USED = 20;

	/**
	 * A search stops after 500 matching paths.
	 */
	private static final int MAX_SEARCHED = 500;

	// list the items of the calculating mode: the running jobs (below) and the SSH jobs (InitUtilSSHServers).
	private static List<Supplier<List<TreeItem<NLFXIcon>>>> jobsListers = new CopyOnWriteArrayList<>();

	static {
		// The running jobs lister is registered when the class loads, so its items come before
		// those of listers added later.
		addJobsLister(NLFXRunningIcon::listJobs);
	}

	public static void addJobsLister(Supplier<List<TreeItem<NLFXIcon>>> lister) {
		if (lister != null) {
			// The list is copy-on-write, so listers can be added while reload iterates over it.
			jobsListers.add(lister);
		}
	}

	private static List<File> getRecentlyUsed() {
		List<File> files = new ArrayList<File>();
		// The property holds one path per line, and empty pieces are skipped.
		String value = Environments.getProp().getProperty(PROP_RECENTLY_USED);
		if (value != null) {
			for (String path : value.split("\n")) {
				if (!path.isEmpty()) {
					files.add(new File(path));
				}
			}
		}

		return files;
	}

	// puts a file (project) at the top of the recently used list.
	public static void addRecentlyUsed(File file) {
		if (file == null) {
			return;
		}

		List<File> files = getRecentlyUsed();
		// Removing the absolute file before putting it first keeps each path only once: reopening
		// the third entry moves it to the top.
		files.remove(file.getAbsoluteFile());
		files.add(0, file.getAbsoluteFile());

		StringBuilder value = new StringBuilder();
		// Only the first 20 are written, so when 20 are already stored the oldest drops off; each
		// path ends with a newline.
		for (int i = 0; i < Math.min(files.size(), MAX_RECENTLY_USED); i++) {
			value.append(files.get(i).getPath()).append("\n");
		}

		Environments.getProp().setProperty(PROP_RECENTLY_USED, value.toString());
	}

	private NLFXMainController controller;

	private TreeView<NLFXIcon> treeView;

	private Mode mode;

	private String searchedText;

	private List<File> clipFiles;

	private boolean clipCut;

	// the local copies of the servers' files listed in the machines mode, and their servers
	private Map<File, SSHServer> remoteFiles = new ConcurrentHashMap<File, SSHServer>();

	public NLFXExplorerBody(NLFXMainController controller) {
		if (controller == null) {
			throw new IllegalArgumentException("controller is null.");
		}

		this.controller = controller;
		// A new tree starts in explorer mode with an empty clipboard.
		this.mode = Mode.EXPLORER;
		this.searchedText = null;
		this.clipFiles = new ArrayList<File>();
		this.clipCut = false;

		// The root is an empty item kept hidden; reload replaces only its children.
		this.treeView = new TreeView<NLFXIcon>(new TreeItem<NLFXIcon>());
		this.treeView.setShowRoot(false);
		this.treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.treeView.setCellFactory(view -> new IconCell());
		this.treeView.setOnContextMenuRequested(event -> {
			// A right click on an item is handled, and consumed, by its cell. A right click on
			// empty space reaches this handler and gets the menu for no icon, whose paste and new
			// folder use the projects folder.
			this.createContextMenu(null).show(this.treeView, event.getScreenX(), event.getScreenY());
		});
		this.treeView.setOnKeyPressed(event -> {
			// Shortcut+C and Shortcut+X clip the selection, and Delete removes jobs in calculating
			// mode, web pages in web mode and files in every other mode.
			if (event.isShortcutDown() && event.getCode() == KeyCode.C) {
				NLFXCopyFilesMenuItem.copyFiles(this);
			} else if (event.isShortcutDown() && event.getCode() == KeyCode.X) {
				NLFXCutFilesMenuItem.cutFiles(this);
			} else if (event.isShortcutDown() && event.getCode() == KeyCode.V && this.isExplorerMode()) {
				// Paste works only in explorer mode; it goes into the folder of the first selected
				// icon, or into the projects folder when nothing is selected.
				NLFXIcon[] icons = this.getPickedIcons();
				this.pasteIcons(icons.length > 0 ? icons[0] : null);
			} else if (event.getCode() == KeyCode.DELETE && this.isCalculatingMode()) {
				NLFXDeleteJobsMenuItem.deleteJobs(this);
			} else if (event.getCode() == KeyCode.DELETE && this.isWebMode()) {
				NLFXDeleteWebsMenuItem.deleteWebs(this);
			} else if (event.getCode() == KeyCode.DELETE) {
				NLFXDeleteFilesMenuItem.deleteFiles(this);
			}
		});

		// The running manager may report from another thread, so the reload is handed to the FX
		// thread, and it happens only while jobs are shown.
		RunningManager.getInstance().addOnNodesChanged(() -> Platform.runLater(() -> {
			if (this.isCalculatingMode()) {
				this.reload();
			}
		}));

		// The first tree is built at once.
		this.reload();
	}

	public Node getNode() {
		return this.treeView;
	}

	public Mode getMode() {
		return this.mode;
	}

	public void setMode(Mode mode) {
		if (mode == null) {
			return;
		}

		// Setting the same mode again still rebuilds the tree.
		this.mode = mode;
		this.reload();
	}

	public boolean isExplorerMode() {
		return this.mode == Mode.EXPLORER;
	}

	public boolean isRecentlyUsedMode() {
		return this.mode == Mode.RECENTLY_USED;
	}

	public boolean isMachinesMode() {
		return this.mode == Mode.MACHINES;
	}

	public boolean isCalculatingMode() {
		return this.mode == Mode.CALCULATING;
	}

	public boolean isSearchedMode() {
		return this.mode == Mode.SEARCHED;
	}

	public boolean isWebMode() {
		return this.mode == Mode.WEB;
	}

	// lists the files under the projects folder whose names hold the text.
	public void search(String text) {
		// The trimmed text is kept for searchFiles, which runs through reload when the mode
		// switches to searched.
		this.searchedText = text == null ? null : text.trim();
		this.setMode(Mode.SEARCHED);
	}

	// rebuilds the tree of the current mode, keeping open folders open.
	public void reload() {
		Set<File> expanded = new HashSet<File>();
		// The open folders are recorded before the items are replaced, because the new items are
		// fresh and start closed.
		this.collectExpanded(this.treeView.getRoot(), null, expanded);

		List<TreeItem<NLFXIcon>> items = new ArrayList<TreeItem<NLFXIcon>>();
		if (this.isExplorerMode()) {
			// An unset projects folder gives an empty tree, and so does an unset web data folder
			// below.
			items.addAll(this.listChildren(toFile(Environments.getProjectsPath()), expanded));

		} else if (this.isRecentlyUsedMode()) {
			for (File file : getRecentlyUsed()) {
				// Entries whose files no longer exist are left out of the tree but stay in the
				// stored list.
				if (file.exists()) {
					items.add(this.createItem(new NLFXIcon(file), expanded));
				}
			}

		} else if (this.isMachinesMode()) {
			for (SSHServer server : SSHServerFactory.getInstance().getServers()) {
				// Each server's top item is keyed by the server name, and its listing starts at
				// the server's work path.
				items.add(this.createRemoteItem(server, server.getWorkPath(), new File(server.getName()), expanded));
			}

		} else if (this.isCalculatingMode()) {
			for (Supplier<List<TreeItem<NLFXIcon>>> lister : jobsListers) {
				List<TreeItem<NLFXIcon>> jobs = lister.get();
				if (jobs != null) {
					items.addAll(jobs);
				}
			}

		} else if (this.isSearchedMode()) {
			for (File file : this.searchFiles()) {
				items.add(this.createItem(new NLFXIcon(file), expanded));
			}

		} else if (this.isWebMode()) {
			items.addAll(this.listChildren(toFile(Environments.getWebsites().getWebdataPath()), expanded));
		}

		// The selection is cleared first, since the selected items are about to leave the tree.
		this.treeView.getSelectionModel().clearSelection();
		this.treeView.getRoot().getChildren().setAll(items);
	}

	private static File toFile(String path) {
		return path == null || path.isEmpty() ? null : new File(path);
	}

	// a server's folder has no File: it is kept as the path of the names from its server (key)
	private void collectExpanded(TreeItem<NLFXIcon> item, File key, Set<File> expanded) {
		for (TreeItem<NLFXIcon> child : item.getChildren()) {
			NLFXIcon icon = child.getValue();
			// A server item has no File, so its key is built from the parent's key and its name. A
			// folder run1 open under server hpc gives hpc/run1, the same key that createRemoteItem
			// builds. With no parent key, new File(null, name) gives just the name.
			File file = icon == null ? null : icon.getFile() != null ? icon.getFile() : new File(key, icon.getName());
			// Only open items are descended into, so folders inside a closed folder are not kept
			// open.
			if (child.isExpanded() && file != null) {
				expanded.add(file);
				this.collectExpanded(child, file, expanded);
			}
		}
	}

	private List<TreeItem<NLFXIcon>> listChildren(File directory, Set<File> expanded) {
		List<TreeItem<NLFXIcon>> items = new ArrayList<TreeItem<NLFXIcon>>();
		// Names starting with a dot are hidden, and a missing or unreadable folder gives no items.
		File[] files = directory == null ? null : directory.listFiles(file -> !file.getName().startsWith("."));
		if (files != null) {
			// Files sort by their paths, which is File's natural order.
			Arrays.sort(files);
			for (File file : files) {
				items.add(this.createItem(new NLFXIcon(file), expanded));
			}
		}

		return items;
	}

	// an item of a file; a folder lists its children when opened.
	private TreeItem<NLFXIcon> createItem(NLFXIcon icon, Set<File> expanded) {
		TreeItem<NLFXIcon> item = new TreeItem<NLFXIcon>(icon);
		if (!icon.isDirectory()) {
			return item;
		}

		// The empty child gives the folder an expand arrow before its entries are read.
		item.getChildren().add(new TreeItem<NLFXIcon>());
		item.expandedProperty().addListener((o, oldValue, newValue) -> {
			if (newValue) {
				// Each opening reads the folder anew and passes the same set on, so open
				// subfolders reopen too.
				item.getChildren().setAll(this.listChildren(icon.getFile(), expanded));
			}
		});

		// This is set after the listener is added, so a folder that was open lists its entries
		// right away; a null set leaves every folder closed.
		item.setExpanded(expanded != null && expanded.contains(icon.getFile()));
		return item;
	}

	// an item of a server's folder (or file); a folder lists its entries, over SFTP, when opened.
	private TreeItem<NLFXIcon> createRemoteItem(SSHServer server, String path, File key, Set<File> expanded) {
		// A server with no work path gets an item that is never listed.
		TreeItem<NLFXIcon> item = new TreeItem<NLFXIcon>(new NLFXIcon(key.getName(), path != null));
		if (path == null) {
			return item;
		}

		// The "...." child shows while the listing is pending and gives the folder its arrow.
		item.getChildren().add(new TreeItem<NLFXIcon>(new NLFXIcon("....")));
		item.expandedProperty().addListener((o, oldValue, newValue) -> {
			if (!newValue) {
				return;
			}

			// Listing over the network runs on a daemon thread so the window keeps responding, and
			// the result reaches the tree through Platform.runLater.
			Thread thread = new Thread(() -> {
				List<TreeItem<NLFXIcon>> children = new ArrayList<TreeItem<NLFXIcon>>();
				try {
					for (SSHServer.Entry entry : server.list(path)) {
						// Remote paths are joined with "/", so /work/run1 and out.log give
						// /work/run1/out.log.
						String path2 = path + "/" + entry.getName();
						children.add(entry.isDirectory() ? this.createRemoteItem(server, path2, new File(key, entry.getName()), expanded)
								: this.createRemoteFileItem(server, path2));
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A failed listing leaves one "(cannot connect)" item, so the folder does not
					// look empty.
					children.add(new TreeItem<NLFXIcon>(new NLFXIcon("(cannot connect)")));
				}

				// Children are sorted by name, with folders and files mixed.
				children.sort((item1, item2) -> item1.getValue().getName().compareTo(item2.getValue().getName()));
				Platform.runLater(() -> item.getChildren().setAll(children));
			});
			thread.setDaemon(true);
			thread.start();
		});

		// Unlike createItem, this needs a non-null set, which reload always passes.
		item.setExpanded(expanded.contains(key));
		return item;
	}

	// an item of a server's file: its local copy lies under the home folder as the file under the work folder (downloaded when opened).
	private TreeItem<NLFXIcon> createRemoteFileItem(SSHServer server, String path) {
		// With work path /work and path /work/run1/out.log, the local copy is ~/run1/out.log. The
		// path must start with the work path and a slash, which holds because listed paths are
		// built from the work path.
		File file = new File(System.getProperty("user.home"), path.substring(server.getWorkPath().length() + 1));
		// The copy is recorded so openIcon can find its server; the map is concurrent because this
		// runs on the listing threads.
		this.remoteFiles.put(file, server);
		return new TreeItem<NLFXIcon>(new NLFXIcon(file));
	}

	private List<File> searchFiles() {
		List<File> files = new ArrayList<File>();
		File directory = toFile(Environments.getProjectsPath());
		// With no text, or no projects folder, there is nothing to search.
		if (this.searchedText == null || this.searchedText.isEmpty() || directory == null) {
			return files;
		}

		String text = this.searchedText.toLowerCase();
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			Path top = directory.toPath();
			// Paths with any part starting with a dot are dropped: with / as separator, the
			// relative path a/.git/x becomes /a/.git/x, which contains "/.". Names are then
			// matched without regard to case.
			paths.filter(path -> !(File.separator + top.relativize(path)).contains(File.separator + "."))
					.filter(path -> path.getFileName().toString().toLowerCase().contains(text))
					.limit(MAX_SEARCHED).forEach(path -> files.add(path.toFile()));
		} catch (Exception e) {
			// If the walk fails, the error is printed and the files found so far are returned.
			e.printStackTrace();
		}

		return files;
	}

	public NLFXIcon[] getPickedIcons() {
		// Selected items that are null or hold no icon are skipped.
		return this.treeView.getSelectionModel().getSelectedItems().stream()
				.map(item -> item == null ? null : item.getValue())
				.filter(icon -> icon != null).toArray(NLFXIcon[]::new);
	}

	public void copyIcons(NLFXIcon... icons) {
		this.clipIcons(false, icons);
	}

	public void cutIcons(NLFXIcon... icons) {
		this.clipIcons(true, icons);
	}

	private void clipIcons(boolean cut, NLFXIcon... icons) {
		// A new copy or cut replaces the former clip, and the cut flag covers the whole set; icons
		// without a file are not clipped.
		this.clipFiles.clear();
		this.clipCut = cut;
		for (NLFXIcon icon : icons) {
			if (icon != null && icon.getFile() != null) {
				this.clipFiles.add(icon.getFile());
			}
		}
	}

	public boolean hasClippedFiles() {
		return !this.clipFiles.isEmpty();
	}

	// the folder an icon stands for: itself, or the folder holding it, or the projects folder.
	private File getDirectory(NLFXIcon icon) {
		// No icon, or an icon with no file, means the projects folder; a file means the folder
		// holding it.
		File file = icon == null ? null : icon.getFile();
		if (file == null) {
			return toFile(Environments.getProjectsPath());
		}

		return file.isDirectory() ? file : file.getParentFile();
	}

	// copies (or moves, after cut) the clipped files into the folder of the icon.
	public void pasteIcons(NLFXIcon icon) {
		File directory = this.getDirectory(icon);
		if (directory == null || this.clipFiles.isEmpty()) {
			return;
		}

		for (File file : this.clipFiles) {
			Path source = file.toPath().toAbsolutePath().normalize();
			Path target = directory.toPath().toAbsolutePath().normalize().resolve(file.getName());
			// The target lies at or under the source when a folder is pasted into itself or one of
			// its subfolders, or a file into its own folder. Such files are skipped, as are files
			// that have gone since they were clipped.
			if (!file.exists() || target.startsWith(source)) {
				continue; // gone, or pasted onto or into itself
			}

			// An existing name gets a number, so nothing is overwritten.
			target = uniquePath(target);
			if (this.clipCut) {
				try {
					Files.move(source, target);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				FileTools.copyAllFiles(file, target.toFile());
			}
		}

		if (this.clipCut) {
			// After a move the clip is emptied, since its files are no longer where it points;
			// after a copy it stays for further pastes.
			this.clipFiles.clear();
		}

		this.reload();
	}

	private static Path uniquePath(Path path) {
		Path path2 = path;
		// Numbers start at 2 and rise until a name is free: with run and run_2 taken, run_3 is
		// used. The number follows the whole name, so x.cif becomes x.cif_2.
		for (int i = 2; Files.exists(path2); i++) {
			path2 = path.resolveSibling(path.getFileName() + "_" + i);
		}

		return path2;
	}

	// deletes the files of the icons, after the user confirms.
	public void deleteIcons(NLFXIcon... icons) {
		List<File> files = new ArrayList<File>();
		StringBuilder names = new StringBuilder();
		for (NLFXIcon icon : icons) {
			if (icon != null && icon.getFile() != null) {
				files.add(icon.getFile());
				// The confirmation lists every path, one per line.
				names.append(icon.getFile().getPath()).append(System.lineSeparator());
			}
		}

		if (files.isEmpty()) {
			return;
		}

		Alert alert = new Alert(AlertType.CONFIRMATION);
		NLFXMain.initializeStyleSheets(alert);
		NLFXMain.initializeDialogOwner(alert);
		alert.setHeaderText(this.isWebMode() ? "Web-pages will be deleted." : "Files will be deleted.");
		alert.setContentText(names.toString());

		Optional<ButtonType> optButtonType = alert.showAndWait();
		// Any answer but OK, including closing the dialog, deletes nothing.
		if (optButtonType == null || !optButtonType.isPresent() || !ButtonType.OK.equals(optButtonType.get())) {
			return;
		}

		for (File file : files) {
			// A file that cannot be deleted is reported, and the remaining files are still tried.
			if (!FileTools.deleteAllFiles(file)) {
				System.err.println("[NLFXExplorerBody] cannot delete " + file.getPath());
			}
		}

		this.reload();
	}

	// makes a folder, named by the user, in the folder of the icon.
	public void makeDirectory(NLFXIcon icon) {
		File directory = this.getDirectory(icon);
		if (directory == null) {
			return;
		}

		TextInputDialog dialog = new TextInputDialog();
		NLFXMain.initializeStyleSheets(dialog);
		NLFXMain.initializeDialogOwner(dialog);
		dialog.setHeaderText("Make directory in " + directory.getPath());
		dialog.setContentText("Name:");

		Optional<String> optName = dialog.showAndWait();
		// The name is trimmed, and a cancelled or blank entry makes nothing.
		String name = optName == null || !optName.isPresent() ? null : optName.get().trim();
		if (name == null || name.isEmpty()) {
			return;
		}

		// mkdirs also makes the missing folders in a name such as a/b, and it returns false when
		// the folder already exists.
		if (!new File(directory, name).mkdirs()) {
			System.err.println("[NLFXExplorerBody] cannot make directory " + name);
		}

		this.reload();
	}

	// double-click: a web-data file opens in the browser, a project (or structure file) as a project, a grand project in its tab, others as text.
	private void openIcon(NLFXIcon icon) {
		File file = icon == null ? null : icon.getFile();
		if (file == null) {
			return;
		}

		// In machines mode a file may be the local copy of a server's file, and the Filoide of the
		// copy and its server gives the file to open.
		SSHServer server = this.isMachinesMode() ? this.remoteFiles.get(file) : null;
		if (server != null) {
			file = FiloideFactory.getInstance().getFiloide(file, server).getFile();
		}

		if (this.isWebMode()) {
			// In web mode only files open, as file URIs in a web tab; folders do nothing.
			if (file.isFile()) {
				this.controller.showWebPage(file.toURI().toString());
			}

		} else if (Project.isProjectFile(file.getPath()) || NMDProject.isNMDProject(file)) {
			// Project files and neural MD folders go to showFile, which chooses between a project
			// tab and a grand project tab.
			this.controller.showFile(file);

		} else if (file.isFile()) {
			// Any other regular file is shown in a viewer dialog, while folders are only expanded.
			new NLFXFileViewDialog(file).show();
		}
	}

	private ContextMenu createContextMenu(NLFXIcon icon) {
		ContextMenu contextMenu = new ContextMenu();
		File file = icon == null ? null : icon.getFile();
		if (file != null && file.isFile()) {
			// Only a regular file gets the open item.
			contextMenu.getItems().add(new NLFXOpenFileMenuItem(file.getPath()));
		}

		contextMenu.getItems().add(new NLFXCopyFilesMenuItem(icon, this));
		contextMenu.getItems().add(new NLFXCutFilesMenuItem(icon, this));

		MenuItem pasteItem = new MenuItem("Paste files");
		// Paste is offered in every mode but enabled only in explorer mode with files clipped.
		pasteItem.setDisable(!this.isExplorerMode() || !this.hasClippedFiles());
		pasteItem.setOnAction(event -> this.pasteIcons(icon));
		contextMenu.getItems().add(pasteItem);

		// The delete item follows the mode, just as the Delete key does.
		if (this.isWebMode()) {
			contextMenu.getItems().add(new NLFXDeleteWebsMenuItem(icon, this));
		} else if (this.isCalculatingMode()) {
			contextMenu.getItems().add(new NLFXDeleteJobsMenuItem(icon, this));
		} else {
			contextMenu.getItems().add(new NLFXDeleteFilesMenuItem(icon, this));
		}

		contextMenu.getItems().add(new NLFXMakeDirectoryMenuItem(icon, this));

		// a structure file to Jupyter; an entry named with a material id to its page of the Materials Project
		if (!this.isWebMode() && file != null && file.isFile() && Project.isProjectFile(file.getPath())) {
			// The cell is read now to build the item, and a file that cannot be read gets no
			// Jupyter item.
			try {
				contextMenu.getItems().add(new NLFXJupyterLabMenuItem(Project.readCell(file), file.getName()));
			} catch (IOException | ZeroVolumCellException e) {
				e.printStackTrace();
			}
		}

		// The material item appears only when an id is found in the icon's name.
		String materialID = icon == null ? null : MaterialsProjectUtil.findID(icon.getName());
		if (materialID != null) {
			contextMenu.getItems().add(new NLFXMaterialsProjectMenuItem(materialID, this.controller));
		}

		return contextMenu;
	}

	private class IconCell extends TreeCell<NLFXIcon> {

		@Override
		protected void updateItem(NLFXIcon icon, boolean empty) {
			super.updateItem(icon, empty);

			// Cells are reused for other items, so an empty cell drops its text, graphic and
			// handlers; a stale click handler would open the item shown there before.
			if (icon == null || empty) {
				this.setText(null);
				this.setGraphic(null);
				this.setOnMouseClicked(null);
				this.setOnContextMenuRequested(null);
				return;
			}

			this.setText(icon.getName());
			this.setGraphic(icon.getGraphic());

			this.setOnMouseClicked(event -> {
				// A click count of 2 or more opens the icon.
				if (event.getClickCount() >= 2) {
					openIcon(icon);
				}
			});

			this.setOnContextMenuRequested(event -> {
				createContextMenu(icon).show(this, event.getScreenX(), event.getScreenY());
				// The event is consumed so the tree's own handler does not show a second menu for
				// no icon.
				event.consume();
			});
		}
	}
}
