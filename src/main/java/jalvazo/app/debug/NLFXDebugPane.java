/*
 * Builds a debug panel from an FXML view and makes this instance its controller, so the injected
 * controls are set up in initialize while the view loads. The panel shows captured stdout and
 * stderr, a lazy file tree of the projects path, an editable table of Environments properties, and
 * a tree of the current project directory with a delete menu. It also shows a text dump of the
 * atom viewer's cell and a curl and cookie tool. Most tabs refill when they are selected or when
 * their reload button is pressed. The separator's press handler records a starting width and
 * position, and its drag handler reads them back to resize the tab pane.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;
import jalvazo.app.fileview.NLFXFileViewDialog;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.com.curl.Curl;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.life.Life;
import jalvazo.com.math.Matrix3D;
import jalvazo.com.str.SmartSplitter;
import jalvazo.project.Project;
import jalvazo.project.grand.GrandProject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.Engine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

public class NLFXDebugPane implements Initializable {

    /**
     * Checked non-null in the constructor; it supplies the current project, the grand project and
     * the project controller that the project tree and atom dump read.
     */
    private NLFXMainController controller;

    /**
     * Either the root loaded from NLFXDebugPane.fxml or, if loading failed, an error label;
     * getContent hands it to the caller.
     */
    private Node content;

    @FXML
    private TabPane tabPane;
    @FXML
    private Separator separator;

    /**
     * The tab pane width and the mouse scene X captured on separator press, used as the baseline
     * for every later drag event.
     */
    private double tabPaneWidth;
    private double separatorPosition;

    @FXML
    private Tab outTab;
    @FXML
    private Tab errTab;
    @FXML
    private TextArea outArea;
    @FXML
    private TextArea errArea;

    /**
     * Buffers handed to DebugOutputStream together with the matching text area when System.out and
     * System.err are redirected.
     */
    private ByteArrayOutputStream outStream;
    private ByteArrayOutputStream errStream;

    @FXML
    private Tab fileTab;
    @FXML
    private Button fileReloadButton;
    @FXML
    private TreeView<File> fileTreeView;

    @FXML
    private Tab propTab;
    @FXML
    private Button propReloadButton;
    @FXML
    private Button propAddButton;
    @FXML
    private TextField keyField;
    @FXML
    private TextField valueField;
    @FXML
    private TableView<PropElement> propTable;
    @FXML
    private TableColumn<PropElement, String> keyColumn;
    @FXML
    private TableColumn<PropElement, String> valueColumn;

    @FXML
    private Tab projTab;
    @FXML
    private Button projReloadButton;
    @FXML
    private TreeView<File> projTreeView;

    @FXML
    private Tab atomTab;
    @FXML
    private Button atomReloadButton;
    @FXML
    private TextArea atomArea;

    @FXML
    private Tab curlTab;
    @FXML
    private TextField curlField;
    @FXML
    private TextField curlOptField;
    @FXML
    private Button curlButton;
    @FXML
    private CheckBox cookiesCheck;
    @FXML
    private Button cookiesButton;
    @FXML
    private TextArea curlArea;

    /**
     * All three arguments must be non-null and are stored before createContent runs, because
     * loading the FXML calls initialize, and the output setup reads outStream and errStream.
     */
    protected NLFXDebugPane(NLFXMainController controller, ByteArrayOutputStream outStream,
            ByteArrayOutputStream errStream) {
        super();

        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }
        if (outStream == null) {
            throw new IllegalArgumentException("outStream is null.");
        }
        if (errStream == null) {
            throw new IllegalArgumentException("errStream is null.");
        }

        this.controller = controller;
        this.outStream = outStream;
        this.errStream = errStream;

        // A failed FXML load does not stop construction: the pane falls back to a plain label, and
        // none of the handlers below get installed.
        try {
            this.content = this.createContent();
        } catch (Exception e) {
            this.content = new Label("ERROR: cannot show NLFXDebugPane.");
            e.printStackTrace();
        }

        // Runs after initialize, so the drag baseline starts at zero; no press can have happened
        // yet, so nothing is lost.
        this.tabPaneWidth = 0.0;
        this.separatorPosition = 0.0;
    }

    public Node getContent() {
        return this.content;
    }

    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXDebugPane.fxml"));
        fxmlLoader.setController(this);

        return fxmlLoader.load();
    }

    /**
     * Each setup method returns early when its control is absent from the FXML, so a view without
     * some control simply lacks that feature.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupSeparator();
        this.setupOutArea();
        this.setupErrArea();
        this.setupFileTreeView();
        this.setupPropTable();
        this.setupProjTreeView();
        this.setupAtomArea();
        this.setupCurlArea();
    }

    private void setupSeparator() {
        if (this.separator == null) {
            return;
        }

        if (this.tabPane == null) {
            return;
        }

        // Records the baseline on press; the drag handler measures movement from this point
        // instead of from the previous drag event.
        this.separator.setOnMousePressed(event -> {
            if (event == null) {
                return;
            }

            this.tabPaneWidth = this.tabPane.getWidth();
            this.separatorPosition = event.getSceneX();
        });

        // Width = baseline width minus horizontal movement. For example, a press at X=500 with
        // width 300 followed by a drag to X=450 gives delta -50 and a width of 350. The pointer
        // position and the resulting width are both clamped at zero.
        this.separator.setOnMouseDragged(event -> {
            if (event == null) {
                return;
            }

            double position = event.getSceneX();
            position = Math.max(0.0, position);

            double deltaPosition = position - this.separatorPosition;

            double width = this.tabPaneWidth - deltaPosition;
            width = Math.max(0.0, width);

            this.tabPane.setPrefWidth(width);
        });
    }

    /**
     * Replaces System.out with the print stream of a DebugOutputStream tied to outArea and
     * outStream, and closes that stream when Life reports the application dead. Close errors are
     * ignored.
     */
    private void setupOutArea() {
        if (this.outArea == null) {
            return;
        }

        DebugOutputStream outStream = new DebugOutputStream(this.outArea, this.outStream);

        System.setOut(outStream.getPrintStream());
        Life.getInstance().addOnDead(() -> {
            try {
                outStream.close();
            } catch (IOException e) {
            }
        });

        // Brings the out tab forward only when the out or err tab is already showing, so new
        // output never pulls the user away from another tab. Between those two tabs, it shows
        // whichever stream wrote last.
        this.outArea.textProperty().addListener(o -> {
            boolean outShowing = this.outTab != null && this.outTab.isSelected();
            boolean errShowing = this.errTab != null && this.errTab.isSelected();

            if (outShowing || errShowing) {
                this.selectTab(this.outTab);
                this.scrollToLast(this.outArea);
            }
        });
    }

    /**
     * Mirror of setupOutArea for System.err, errArea and errStream.
     */
    private void setupErrArea() {
        if (this.errArea == null) {
            return;
        }

        DebugOutputStream errStream = new DebugOutputStream(this.errArea, this.errStream);

        System.setErr(errStream.getPrintStream());
        Life.getInstance().addOnDead(() -> {
            try {
                errStream.close();
            } catch (IOException e) {
            }
        });

        this.errArea.textProperty().addListener(o -> {
            boolean outShowing = this.outTab != null && this.outTab.isSelected();
            boolean errShowing = this.errTab != null && this.errTab.isSelected();

            if (outShowing || errShowing) {
                this.selectTab(this.errTab);
                this.scrollToLast(this.errArea);
            }
        });
    }

    /**
     * Works through the tab's own pane, so it does nothing for a tab that has not been added to a
     * TabPane.
     */
    private void selectTab(Tab tab) {
        if (tab == null) {
            return;
        }

        TabPane tabPane = tab.getTabPane();
        if (tabPane == null) {
            return;
        }

        tabPane.getSelectionModel().select(tab);
    }

    /**
     * Asking for Double.MAX_VALUE scrolls the area as far down as it goes, showing the last line;
     * any exception from the control is ignored.
     */
    private void scrollToLast(TextArea textArea) {
        if (textArea == null) {
            return;
        }

        try {
            textArea.setScrollTop(Double.MAX_VALUE);
        } catch (Exception e) {
        }
    }

    /**
     * The tree starts empty and is filled only when the file tab is selected or reload is pressed.
     */
    private void setupFileTreeView() {
        if (this.fileTreeView == null) {
            return;
        }

        this.fileTreeView.setRoot(null);
        this.fileTreeView.setEditable(false);

        this.fileTreeView.setCellFactory(view -> new FileTreeCell());

        if (this.fileTab != null) {
            this.fileTab.setOnSelectionChanged(event -> {
                if (this.fileTab.isSelected()) {
                    this.updateFileTreeView();
                }
            });
        }

        if (this.fileReloadButton != null) {
            this.fileReloadButton.setOnAction(event -> {
                this.updateFileTreeView();
            });
        }
    }

    /**
     * Clears the tree before any checks, so a missing or non-directory projects path leaves it
     * empty.
     */
    private void updateFileTreeView() {
        if (this.fileTreeView == null) {
            return;
        }

        this.fileTreeView.setRoot(null);

        String path = Environments.getProjectsPath();
        if (path == null || path.isEmpty()) {
            return;
        }

        File directory = new File(path);

        try {
            if (!directory.isDirectory()) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Building the root and expanding it fires the expansion listener from getTreeItem, so the
        // first directory listing happens on this background thread. Only the finished root is
        // handed to the JavaFX thread. Each call starts a new thread.
        Thread thread = new Thread(() -> {
            TreeItem<File> rootItem = this.getTreeItem(directory);
            if (rootItem == null) {
                return;
            }

            rootItem.setExpanded(true);

            Platform.runLater(() -> {
                this.fileTreeView.setRoot(rootItem);
            });
        });

        thread.start();
    }

    /**
     * The key column only displays; the value column uses text field cells so its values can be
     * typed over.
     */
    private void setupPropTable() {
        if (this.propTable == null) {
            return;
        }

        if (this.keyColumn != null) {
            this.keyColumn.setCellValueFactory(new PropertyValueFactory<PropElement, String>("key"));
        }

        if (this.valueColumn != null) {
            this.valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
            this.valueColumn.setCellValueFactory(new PropertyValueFactory<PropElement, String>("value"));
        }

        if (this.propTab != null) {
            this.propTab.setOnSelectionChanged(event -> {
                if (this.propTab.isSelected()) {
                    this.updatePropTable();
                }
            });
        }

        if (this.propReloadButton != null) {
            this.propReloadButton.setOnAction(event -> {
                this.updatePropTable();
            });
        }

        // Key and value are both trimmed, and the handler does nothing if either is empty.
        // Matching rows are removed in a loop so that no duplicate remains. The list is then
        // re-sorted, which relies on PropElement being Comparable, and the new row is selected and
        // scrolled into view.
        if (this.propAddButton != null) {
            this.propAddButton.setOnAction(event -> {
                String key = this.keyField == null ? null : this.keyField.getText();
                key = key == null ? null : key.trim();
                if (key == null || key.isEmpty()) {
                    return;
                }

                String value = this.valueField == null ? null : this.valueField.getText();
                value = value == null ? null : value.trim();
                if (value == null || value.isEmpty()) {
                    return;
                }

                if (this.propTable != null) {
                    PropElement prop = new PropElement();
                    prop.setKey(key);
                    prop.setValue(value);

                    while (this.propTable.getItems().remove(prop)) {
                    }
                    this.propTable.getItems().add(prop);
                    Collections.sort(this.propTable.getItems());
                    this.propTable.refresh(); // rows equal by key keep their cells

                    this.propTable.getSelectionModel().select(prop);
                    this.propTable.scrollTo(prop);

                    // The property is removed before it is set, so the entry is replaced rather
                    // than updated in place.
                    Environments.getProp().removeProperty(key);
                    Environments.getProp().setProperty(key, value);
                }
            });
        }

        // Pressing Enter in the value field reuses the add button's handler, so both paths run the
        // same checks and update.
        if (this.valueField != null) {
            this.valueField.setOnAction(event -> {
                if (this.propAddButton != null) {
                    this.propAddButton.getOnAction().handle(event);
                }
            });
        }
    }

    /**
     * Rebuilds the table from scratch in the order that getKeys returns, without the sort that
     * adding applies. Null and empty keys are skipped, and a null value is shown as given.
     */
    private void updatePropTable() {
        if (this.propTable == null) {
            return;
        }

        this.propTable.getItems().clear();

        List<String> keys = Environments.getProp().getKeys();
        if (keys == null || keys.isEmpty()) {
            return;
        }

        for (String key : keys) {
            if (key == null || key.isEmpty()) {
                continue;
            }

            String value = Environments.getProp().getProperty(key);

            PropElement prop = new PropElement();
            prop.setKey(key);
            prop.setValue(value);

            this.propTable.getItems().add(prop);
        }
    }

    /**
     * Uses the same lazy tree and cell type as the file tab, but allows several items to be
     * selected at once for deletion.
     */
    private void setupProjTreeView() {
        if (this.projTreeView == null) {
            return;
        }

        this.projTreeView.setRoot(null);
        this.projTreeView.setEditable(false);

        this.projTreeView.setCellFactory(view -> new FileTreeCell());

        MultipleSelectionModel<TreeItem<File>> selectionModel = this.projTreeView.getSelectionModel();
        if (selectionModel != null) {
            selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
        }

        MenuItem deleteMenuItem = new MenuItem("Delete");
        deleteMenuItem.setOnAction(event -> {
            if (selectionModel == null) {
                return;
            }

            // Copies the selection before looping, because removing an item from its parent
            // changes the selected items list during the loop.
            List<TreeItem<File>> treeItems = selectionModel.getSelectedItems();
            if (treeItems == null || treeItems.isEmpty()) {
                return;
            }

            for (TreeItem<File> treeItem : new ArrayList<>(treeItems)) {
                File file = treeItem == null ? null : treeItem.getValue();
                if (file == null) {
                    continue;
                }

                // An item leaves the tree only when FileTools reports the deletion succeeded. The
                // root has no parent, so it stays visible even if its directory was deleted.
                boolean deleted = FileTools.deleteAllFiles(file);
                if (deleted) {
                    TreeItem<File> parent = treeItem.getParent();
                    if (parent != null) {
                        parent.getChildren().remove(treeItem);
                    }
                }
            }
        });

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().add(deleteMenuItem);

        this.projTreeView.setContextMenu(contextMenu);

        if (this.projTab != null) {
            this.projTab.setOnSelectionChanged(event -> {
                if (this.projTab.isSelected()) {
                    this.updateProjTreeView();
                }
            });
        }

        if (this.projReloadButton != null) {
            this.projReloadButton.setOnAction(event -> {
                this.updateProjTreeView();
            });
        }
    }

    /**
     * Uses the current project's directory and falls back to the grand project's directory. The
     * finally block runs on every exit: if the directory equals the root already shown, it returns
     * and keeps the existing tree and its expansions. Otherwise it clears the root, so an invalid
     * directory leaves the tree empty.
     */
    private void updateProjTreeView() {
        if (this.projTreeView == null) {
            return;
        }

        File directory = null;
        try {
            Project project = this.controller.getCurrentProject();
            if (project != null) {
                directory = project.getDirectory();
            }

            if (directory == null) {
                GrandProject grandProject = this.controller.getCurrentGrandProject();
                if (grandProject != null) {
                    directory = grandProject.getDirectory();
                }
            }

            try {
                if (directory == null || !directory.isDirectory()) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

        } finally {
            if (directory != null) {
                TreeItem<File> rootItem = this.projTreeView.getRoot();
                File directory2 = rootItem == null ? null : rootItem.getValue();
                if (directory.equals(directory2)) {
                    return;
                }
            }

            this.projTreeView.setRoot(null);
        }

        // Reached only for a valid directory that differs from the one shown. Unlike the file
        // tree, this one is built on the JavaFX thread.
        TreeItem<File> rootItem = this.getTreeItem(directory);
        if (rootItem != null) {
            rootItem.setExpanded(true);
            this.projTreeView.setRoot(rootItem);
        }
    }

    /**
     * The area stays blank until the atom tab is selected or reload is pressed.
     */
    private void setupAtomArea() {
        if (this.atomArea == null) {
            return;
        }

        this.atomArea.setText("");

        if (this.atomTab != null) {
            this.atomTab.setOnSelectionChanged(event -> {
                if (this.atomTab.isSelected()) {
                    this.updateAtomArea();
                }
            });
        }

        if (this.atomReloadButton != null) {
            this.atomReloadButton.setOnAction(event -> {
                this.updateAtomArea();
            });
        }
    }

    /**
     * Follows the chain project controller, atoms viewer, cell; a null at any step leaves the area
     * empty.
     */
    private void updateAtomArea() {
        if (this.atomArea == null) {
            return;
        }

        this.atomArea.setText("");

        NLFXProjectController projectController = this.controller.getProjectController();
        if (projectController == null) {
            return;
        }

        AtomsViewerInterface atomsViewerInterface = projectController.getAtomsViewer();
        if (atomsViewerInterface == null) {
            return;
        }

        Cell cell = atomsViewerInterface.getCell();
        if (cell == null) {
            return;
        }

        // Prints the lattice only when Matrix3D accepts it, as three rows of three values. Each
        // %23.16e value is 23 characters wide with 16 digits after the decimal point in scientific
        // form.
        double[][] lattice = cell.copyLattice();
        if (Matrix3D.isAvailable(lattice)) {
            this.atomArea.appendText(System.lineSeparator());
            this.atomArea.appendText("Lattice:");
            this.atomArea.appendText(System.lineSeparator());

            for (int i = 0; i < 3; i++) {
                this.atomArea.appendText(String.format("%23.16e%23.16e%23.16e%n", lattice[i][0], lattice[i][1], lattice[i][2]));
            }
        }

        Atom[] atoms = cell.listAtoms(true);
        if (atoms != null && atoms.length > 0) {
            this.atomArea.appendText(System.lineSeparator());
            this.atomArea.appendText("Atoms:");
            this.atomArea.appendText(System.lineSeparator());

            // The printed index is the array position, so skipped null entries leave gaps in the
            // numbering. Each line holds the index right-aligned in 8 columns, the name
            // left-aligned in 8, then x, y and z in the same format as the lattice.
            for (int i = 0; i < atoms.length; i++) {
                Atom atom = atoms[i];
                if (atom == null) {
                    continue;
                }

                String name = atom.getName();
                double x = atom.getX();
                double y = atom.getY();
                double z = atom.getZ();

                this.atomArea.appendText(String.format("%8d %-8s%23.16e%23.16e%23.16e%n", i, name, x, y, z));
            }
        }
    }

    private void setupCurlArea() {
        if (this.curlArea == null) {
            return;
        }

        this.curlArea.setText("");

        if (this.curlButton != null) {
            // Reads the whole response line by line on the JavaFX thread, so the UI waits until
            // the stream ends. I/O errors are printed and whatever text arrived before the error
            // stays in the area.
            this.curlButton.setOnAction(event -> {
                this.curlArea.clear();

                Curl curl = this.createCurl();
                if (curl == null) {
                    return;
                }

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(curl.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        this.curlArea.appendText(line);
                        this.curlArea.appendText(System.lineSeparator());
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Output that starts with "{" is parsed and re-emitted with Gson pretty printing.
                // A parse failure sets text to null, and a blank result is not written back, so in
                // both cases the raw response stays. Output starting with anything else, such as
                // "[", is left as received.
                String text = this.curlArea.getText();
                if (text != null && text.startsWith("{")) {
                    try {
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonElement = jsonParser.parse(text);
                        if (jsonElement != null) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setPrettyPrinting();
                            Gson gson = gsonBuilder.create();
                            if (gson != null) {
                                text = gson.toJson(jsonElement);
                            }
                        }
                    } catch (Exception e) {
                        text = null;
                    }

                    if (text != null && !text.isBlank()) {
                        this.curlArea.setText(text);
                    }
                }

                this.selectTab(this.curlTab);
                this.scrollToLast(this.curlArea);
            });
        }

        if (this.cookiesButton != null) {
            // Lists the cookies that the JxBrowser engine's cookie store holds for the URL in the
            // curl field, one "name : value" line each. Cookies with a blank name are skipped, and
            // a null value leaves just "name : ". Any failure while reaching the store is printed
            // and treated as no cookies.
            this.cookiesButton.setOnAction(event -> {
                this.curlArea.clear();

                String url = this.curlField.getText();
                url = url == null ? null : url.trim();
                if (url == null || url.isEmpty()) {
                    return;
                }

                List<Cookie> cookies = null;
                try {
                    Engine engine = JxBrowserDriver.getInstance().getEngine();
                    CookieStore cookieStore = engine == null ? null : engine.cookieStore();
                    cookies = cookieStore == null ? null : cookieStore.cookies(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    cookies = null;
                }

                if (cookies != null && !cookies.isEmpty()) {
                    for (Cookie cookie : cookies) {
                        if (cookie == null) {
                            continue;
                        }

                        String name = cookie.name();
                        if (name == null || name.isBlank()) {
                            continue;
                        }

                        String line = name + " : ";

                        String value = cookie.value();
                        if (value != null) {
                            line += value;
                        }

                        this.curlArea.appendText(line);
                        this.curlArea.appendText(System.lineSeparator());
                    }
                }

                this.selectTab(this.curlTab);
                this.scrollToLast(this.curlArea);
            });
        }
    }

    /**
     * Returns null when the URL field is missing or blank, and the curl button then stops after
     * clearing the area. Options are split with SmartSplitter and added only when at least one
     * token results.
     */
    private Curl createCurl() {
        if (this.curlField == null) {
            return null;
        }

        String url = this.curlField.getText();
        url = (url == null ? null : url.trim());

        if (url == null || url.isEmpty()) {
            return null;
        }

        Curl curl = new Curl(url);

        if (this.curlOptField != null) {
            String opt = this.curlOptField.getText();
            opt = (opt == null ? null : opt.trim());

            if (opt != null && !opt.isEmpty()) {
                String[] optList = SmartSplitter.split(opt);
                if (optList != null && optList.length > 0) {
                    curl.addOptions(optList);
                }
            }
        }

        // The cookie flag is set explicitly either way when the checkbox exists; without the
        // checkbox, Curl keeps its own default.
        if (this.cookiesCheck != null) {
            if (this.cookiesCheck.isSelected()) {
                curl.setWithJxBrowserCookies(true);
            } else {
                curl.setWithJxBrowserCookies(false);
            }
        }

        return curl;
    }

    /**
     * Returns a leaf for a regular file and a lazily filled node for a directory. Any other path,
     * such as one that does not exist, gives null and is skipped by callers. Exceptions are
     * printed and also give null.
     */
    private TreeItem<File> getTreeItem(File file) {
        if (file == null) {
            return null;
        }

        TreeItem<File> item = null;
        try {
            if (file.isFile()) {
                item = new TreeItem<File>(file);

            } else if (file.isDirectory()) {
                item = new TreeItem<File>(file);
                // A placeholder child makes the directory show an expand arrow before its contents
                // are listed.
                item.getChildren().add(new TreeItem<File>(new File("....")));
                TreeItem<File> expandedItem = item;
                // Each expansion clears the children and lists the directory again, so reopening a
                // folder picks up changes; collapsing keeps the children. A listing that is empty
                // or null shows a single "(empty)" item. Each subdirectory gets its own lazy node,
                // so recursion goes only one level per expansion.
                item.expandedProperty().addListener(o -> {
                    if (!expandedItem.isExpanded()) {
                        return;
                    }

                    expandedItem.getChildren().clear();

                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file2 : files) {
                            TreeItem<File> item2 = null;
                            if (file2 != null) {
                                item2 = this.getTreeItem(file2);
                            }
                            if (item2 != null) {
                                expandedItem.getChildren().add(item2);
                            }
                        }

                    } else {
                        expandedItem.getChildren().add(new TreeItem<File>(new File("(empty)")));
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

    /**
     * Cells are reused across items, so updateItem resets the text, graphic and click handler each
     * time, and clears them for empty rows. A double-click opens a regular file in
     * NLFXFileViewDialog with JSON formatting on. Items for which isFile is false, including
     * directories, do nothing on double-click. Errors from the dialog are printed.
     */
    private static class FileTreeCell extends TreeCell<File> {

        public FileTreeCell() {
            super();
        }

        @Override
        public void updateItem(File file, boolean empty) {
            super.updateItem(file, empty);

            if (file == null || empty) {
                this.setText(null);
                this.setGraphic(null);
                this.setOnMouseClicked(null);

            } else {
                this.setText(file.getName());
                this.setGraphic(null);

                this.setOnMouseClicked(event -> {
                    if (event == null) {
                        return;
                    }

                    if (event.getClickCount() >= 2) {
                        try {
                            if (file.isFile()) {
                                NLFXFileViewDialog fileDialog = new NLFXFileViewDialog(file);
                                fileDialog.setFormattingJson(true);
                                fileDialog.show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
