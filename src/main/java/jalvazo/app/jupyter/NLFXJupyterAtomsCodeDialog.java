/*
 * Builds a modeless dialog that shows Python code which loads the structure file uploaded through
 * a JupyterView into an ase.Atoms object, plus a second tab with that file's raw text.
 * Construction sets jupyterView and darkMode first, then loads the FXML with this object as
 * controller, so initialize and every setup method run inside the constructor and can read both
 * fields. The code tab renders the snippet in an Ace editor page inside a WebView and falls back
 * to a plain HTML page. Every copy request and every geometry reload is routed through its own
 * lazily created FXBufferedThread. Each of those actions also flashes the matching button pane.
 */
package jalvazo.app.jupyter;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;
import jalvazo.com.fx.FXBufferedThread;
import jalvazo.com.jupyter.JupyterMode;
import jalvazo.com.jupyter.JupyterView;
import jalvazo.com.mouse.MouseButtons;
import jalvazo.com.svg.SVGLibrary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.util.Duration;

public final class NLFXJupyterAtomsCodeDialog extends Dialog<ButtonType> implements Initializable {

    /**
     * Property keys for the Ace themes; the dark-mode key is per JupyterMode (see isDarkMode).
     */
    private static final String PROP_ACE_THEME_LIGHT = "ace_editor_theme_light";
    private static final String PROP_ACE_THEME_DARK = "ace_editor_theme_dark";

    private static final String PROP_ACE_DARK_MODE = "ace_editor_dark_mode";

    /**
     * Default light theme is "xcode" on macOS and "eclipse" elsewhere, unless the property
     * overrides it.
     */
    private static final String ACE_EDITOR_THEME_LIGHT = Environments.getProp().getProperty(PROP_ACE_THEME_LIGHT, Environments.isMac() ? "xcode" : "eclipse");

    private static final String ACE_EDITOR_THEME_DARK = Environments.getProp().getProperty(PROP_ACE_THEME_DARK, "monokai");

    /**
     * When true, createAceEditorContent() skips the Ace page and builds only the plain page.
     */
    private static final boolean ACE_EDITOR_DISABLE = Environments.getProp().getBoolProperty("ace_editor_disable", false);

    /**
     * Used both as the tab pane's -fx-base in dark mode and as the colour the button flash fades
     * toward.
     */
    private static final String BASE_COLOR_LIGHT = "#ececf2";
    private static final String BASE_COLOR_DARK = "#3f3f3f";

    private static final double GRAPHIC_SIZE = 18.0;
    private static final String GRAPHIC_CLASS = "icon-jupyter-code";
    private static final String GRAPHIC_STYLE_LIGHT = "-fx-fill: derive(-fx-dark-text-color, 50.0%)";
    private static final String GRAPHIC_STYLE_DARK = "-fx-fill: derive(white, -10.0%)";

    private static final String NO_GEOMETRY_MESSAGE = "There are no data of geometry.";

    /**
     * Shared by both FXBufferedThread instances and as the flash animation length in milliseconds.
     */
    private static final long BUFFERING_TIME = 400L;

    /**
     * Height removed from the tab pane and the WebView in JupyterMode.MATLANTIS; the Ace editor
     * div is also set lower there.
     */
    private static final double MATLANTIS_HEIGHT_OFFSET = 100.0;

    /**
     * ButtonData.YES gives the copy button its own placement; the result converter compares
     * against this exact instance.
     */
    private static final ButtonType BUTTON_TYPE_COPY = new ButtonType("Copy", ButtonBar.ButtonData.YES);

    @FXML
    private TabPane tabPane;

    @FXML
    private Tab aceEditorTab;

    @FXML
    private WebView aceEditorView;

    @FXML
    private Button aceEditorCopyButton;

    @FXML
    private BorderPane aceEditorCopyPane;

    @FXML
    private Tab geometryTab;

    @FXML
    private TextArea geometryArea;

    @FXML
    private Button geometryReloadButton;

    @FXML
    private BorderPane geometryReloadPane;

    private JupyterView jupyterView;

    /**
     * Fixed at construction; it chooses the theme, icon style, tab pane base colour and flash
     * colours.
     */
    private boolean darkMode;

    /**
     * Created on the first copy request and reused for every later one.
     */
    private FXBufferedThread copyAtomsCodeThread;

    private FXBufferedThread reloadGeometryThread;

    /**
     * Reads a flag whose key carries the mode: a mode whose getKey() returns K reads
     * "ace_editor_dark_mode_K". A null view or mode reads the bare key. A missing property counts
     * as false.
     */
    protected static boolean isDarkMode(JupyterView jupyterView) {
        JupyterMode jupyterMode = jupyterView == null ? null : jupyterView.getMode();
        String key = jupyterMode == null ? "" : "_" + jupyterMode.getKey();
        return Environments.getProp().getBoolProperty(PROP_ACE_DARK_MODE + key, false);
    }

    /**
     * Writes to the same per-mode key that isDarkMode reads, so a stored value is picked up by the
     * one-argument constructor.
     */
    protected static void setDarkMode(JupyterView jupyterView, boolean value) {
        JupyterMode jupyterMode = jupyterView == null ? null : jupyterView.getMode();
        String key = jupyterMode == null ? "" : "_" + jupyterMode.getKey();
        Environments.getProp().setProperty(PROP_ACE_DARK_MODE + key, value);
    }

    public NLFXJupyterAtomsCodeDialog(JupyterView jupyterView) {
        // Uses the stored dark-mode setting for this view's mode.
        this(jupyterView, isDarkMode(jupyterView));
    }

    public NLFXJupyterAtomsCodeDialog(JupyterView jupyterView, boolean darkMode) {
        super();

        if (jupyterView == null) {
            throw new IllegalArgumentException("jupyterView is null.");
        }

        // These must be set before createContent(), because FXML loading calls initialize(), and
        // every setup step reads jupyterView and darkMode.
        this.jupyterView = jupyterView;
        this.darkMode = darkMode;

        this.copyAtomsCodeThread = null;
        this.reloadGeometryThread = null;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);

        NLFXMain.initializeDialogOwner(this);

        this.setResizable(true);
        this.initModality(Modality.NONE);

        this.setTitle("Code to get ase.Atoms");
        dialogPane.setHeaderText("Copy & Paste the following code into your Python to get the object of ase.Atoms .");

        // The default button types are removed, so the dialog has exactly Copy and Close.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(BUTTON_TYPE_COPY);
        dialogPane.getButtonTypes().addAll(ButtonType.CLOSE);

        // If the FXML fails to load, the dialog still opens with an error label instead of
        // throwing from the constructor.
        Node content = null;
        try {
            content = this.createContent();
        }
        catch (Exception e) {
            content = new Label("ERROR: cannot show NLFXJupyterAtomsCodeDialog.");
            e.printStackTrace();
        }
        dialogPane.setContent(content);

        // The converter runs when a dialog button ends the dialog; the Copy button copies the code
        // as it closes, and every button type is returned unchanged.
        this.setResultConverter(buttonType -> {
            if (buttonType == BUTTON_TYPE_COPY) {
                this.copyAtomsCode();
            }
            return buttonType;
        });
    }

    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("NLFXJupyterAtomsCodeDialog.fxml"));
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupTabPane();

        this.setupAceEditorView();
        this.setupAceEditorCopyButton();

        this.setupGeometryTab();
        this.setupGeometryArea();
        this.setupGeometryReloadButton();
    }

    /**
     * Each setup method returns early when its FXML node was not injected, so a layout without
     * that node still works.
     */
    private void setupTabPane() {
        if (this.tabPane == null) {
            return;
        }

        if (this.darkMode) {
            this.tabPane.setStyle("-fx-base:" + BASE_COLOR_DARK);
        }

        if (this.jupyterView.getMode() == JupyterMode.MATLANTIS) {
            this.tabPane.setPrefHeight(this.tabPane.getPrefHeight() - MATLANTIS_HEIGHT_OFFSET);
        }

        // Enter and Escape are consumed here so they stop at the tab pane. Shortcut+W or
        // Shortcut+Q hides the dialog. Any other key goes to the key handler of the node in the
        // selected tab, so that node's shortcuts work even when the tab pane has focus.
        this.tabPane.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE) {
                event.consume();
                return;
            }

            if (event.isShortcutDown() && (event.getCode() == KeyCode.W || event.getCode() == KeyCode.Q)) {
                this.hide();
                return;
            }

            if (this.aceEditorTab != null && this.aceEditorTab.isSelected() && this.aceEditorView != null) {
                EventHandler<? super KeyEvent> handler = this.aceEditorView.getOnKeyPressed();
                if (handler != null) {
                    handler.handle(event);
                }
            }

            if (this.geometryTab != null && this.geometryTab.isSelected() && this.geometryArea != null) {
                EventHandler<? super KeyEvent> handler = this.geometryArea.getOnKeyPressed();
                if (handler != null) {
                    handler.handle(event);
                }
            }
        });
    }

    private void setupAceEditorView() {
        if (this.aceEditorView == null) {
            return;
        }

        // The WebView's built-in menu is turned off and replaced by the one-item menu below.
        this.aceEditorView.setContextMenuEnabled(false);

        if (this.jupyterView.getMode() == JupyterMode.MATLANTIS) {
            this.aceEditorView.setPrefHeight(this.aceEditorView.getPrefHeight() - MATLANTIS_HEIGHT_OFFSET);
        }

        this.aceEditorView.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }
            if (event.isShortcutDown() && (event.getCode() == KeyCode.C || event.getCode() == KeyCode.S)) {
                this.copyAtomsCode();
            }
        });

        MenuItem copyMenuItem = new MenuItem("Copy code");
        copyMenuItem.setOnAction(event -> this.copyAtomsCode());
        ContextMenu contextMenu = new ContextMenu(copyMenuItem);

        // A secondary-button press opens the menu at the pointer, unless it is already showing.
        // Any other press closes an open menu.
        this.aceEditorView.setOnMousePressed(event -> {
            if (event != null && MouseButtons.isSecondaryButtonDown(event)) {
                if (!contextMenu.isShowing()) {
                    contextMenu.show(this.aceEditorView, event.getScreenX(), event.getScreenY());
                }
            } else {
                if (contextMenu.isShowing()) {
                    contextMenu.hide();
                }
            }
        });

        // The page is loaded once here. The listener below may replace it after it finishes
        // loading.
        WebEngine webEngine = this.aceEditorView.getEngine();
        if (webEngine != null) {
            String content = this.createAceEditorContent();
            if (content != null) {
                webEngine.loadContent(content);
            }

            // Ace is not shipped: where it can't load (no ./ace, offline), the code is shown as plain text
            webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
                // The check needs the "editor" div, and the plain page has no such div. After the
                // fallback page loads, the condition is false, so the reload cannot repeat.
                if (state == Worker.State.SUCCEEDED && Boolean.TRUE.equals(webEngine.executeScript(
                        "typeof ace === 'undefined' && document.getElementById('editor') !== null"))) {
                    webEngine.loadContent(this.createAceEditorContent(true));
                }
            });
        }
    }

    private void setupAceEditorCopyButton() {
        if (this.aceEditorCopyButton == null || this.aceEditorCopyPane == null) {
            return;
        }

        // A click anywhere on the surrounding pane fires the button's own action handler, so the
        // pane acts as the button. copyAtomsCode__() flashes this same pane.
        this.aceEditorCopyPane.getStyleClass().add(GRAPHIC_CLASS);
        this.aceEditorCopyPane.setOnMouseClicked(event -> {
            if (this.aceEditorCopyButton == null) {
                return;
            }
            EventHandler<ActionEvent> handler = this.aceEditorCopyButton.getOnAction();
            if (handler != null) {
                handler.handle(new ActionEvent());
            }
        });

        this.aceEditorCopyButton.setText("");
        this.aceEditorCopyButton.setTooltip(new Tooltip("copy code"));
        this.aceEditorCopyButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.COPY, GRAPHIC_SIZE, this.darkMode ? GRAPHIC_STYLE_DARK : GRAPHIC_STYLE_LIGHT));
        this.aceEditorCopyButton.setOnAction(event -> this.copyAtomsCode());
    }

    /**
     * Unless Ace is turned off, it tries the Ace page first and the plain page second. A page that
     * throws or comes out blank is skipped. Null comes back only if both fail, and then
     * setupAceEditorView loads nothing.
     */
    private String createAceEditorContent() {
        boolean[] aceEditorDisables = ACE_EDITOR_DISABLE ? new boolean[] { true } : new boolean[] { false, true };

        for (boolean aceEditorDisable : aceEditorDisables) {
            String content = null;
            try {
                content = this.createAceEditorContent(aceEditorDisable);
            }
            catch(Exception e) {
                e.printStackTrace();
                content = null;
            }

            if (content != null && !content.isBlank()) {
                return content;
            }
        }

        return null;
    }

    /**
     * Both templates carry one %s, which String.formatted fills at the end. The Ace template also
     * has __NAME__ tokens that are first replaced with plain String.replace. Plain mode puts the
     * code, with system line breaks, inside pre/code. Ace mode passes it to editor.insert.
     */
    private String createAceEditorContent(boolean aceEditorDisable) {
        String content = null;
        String atomsCode = null;

        if (aceEditorDisable) {
            content = ""
                + "<html>" + "\n"
                + "<head>" + "\n"
                + "    <meta charset=\"UTF-8\">" + "\n"
                + "    <title>Ace Editor (Jupyter Interface for NanoLabo)</title>" + "\n"
                + "</head>" + "\n"
                + "<body>" + "\n"
                + "    <pre>" + "\n"
                + "    <code>" + "\n"
                + "%s" + "\n"
                + "    </code>" + "\n"
                + "    </pre>" + "\n"
                + "</body>" + "\n"
                + "</html>" + "\n"
                ;
            atomsCode = this.createAtomsCode(null);
        } else {
            content = ""
                + "<html>" + "\n"
                + "<head>" + "\n"
                + "    <meta charset=\"UTF-8\">" + "\n"
                + "    <title>Ace Editor (Jupyter Interface for NanoLabo)</title>" + "\n"
                + "</head>" + "\n"
                + "<body>" + "\n"
                + "    <div id=\"editor\" style=\"height: __HEIGHT__px\"></div>" + "\n"
                + "    <script src=\"__ACE_JS__\" type=\"text/javascript\"></script>" + "\n"
                + "    <script>" + "\n"
                + "        var editor = ace.edit(\"editor\");" + "\n"
                + "        editor.setTheme(\"ace/theme/__THEME__\");" + "\n"
                + "        editor.setReadOnly(true);" + "\n"
                + "        editor.setFontSize(__FONT__);" + "\n"
                + "        editor.getSession().setMode(\"ace/mode/python\");" + "\n"
                + "        editor.getSession().setUseWrapMode(false);" + "\n"
                + "        editor.getSession().setUseSoftTabs(true);" + "\n"
                + "        editor.getSession().setTabSize(4);" + "\n"
                + "        editor.insert(\"%s\");" + "\n"
                + "    </script>" + "\n"
                + "</body>" + "\n"
                + "</html>" + "\n"
                ;

            String acePath = null;
            try {
                // Looks for ace/src/ace.js relative to the process working directory and, if the
                // file exists, uses its file: URL.
                File aceFile = new File("ace", "src");
                aceFile = new File(aceFile, "ace.js");
                if (aceFile.isFile()) {
                    URL aceURL = aceFile.toURI().toURL();
                    acePath = aceURL.toString();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                acePath = null;
            }

            // Without a local copy, the page points at a remote ace.js.
            if (acePath == null || acePath.isBlank()) {
                content = content.replace("__ACE_JS__", "https://cdnjs.cloudflare.com/ajax/libs/ace/1.2.9/ace.js");
            } else {
                // The path later passes through String.formatted, so its % signs are doubled. A
                // URL such as file:/a%20b/ace.js becomes file:/a%%20b/ace.js, and formatting turns
                // it back into %20.
                acePath = acePath.replace("%", "%%");
                content = content.replace("__ACE_JS__", acePath);
            }

            // Editor div height is 240 px in JupyterMode.MATLANTIS, otherwise 340 px. The font
            // size is 12 on macOS, otherwise 14.
            if (this.jupyterView.getMode() == JupyterMode.MATLANTIS) {
                content = content.replace("__HEIGHT__", Integer.toString(240));
            } else {
                content = content.replace("__HEIGHT__", "340");
            }

            content = content.replace("__THEME__", this.darkMode ? ACE_EDITOR_THEME_DARK : ACE_EDITOR_THEME_LIGHT);
            content = content.replace("__FONT__", Environments.isMac() ? "12" : "14");

            // The argument is a backslash followed by n, not a newline. The code then sits on one
            // line inside the JavaScript string literal, and Ace turns each \n into a line break.
            atomsCode = this.createAtomsCode("\\n");
        }

        // atomsCode is the format argument, not the format string, so its own characters are not
        // scanned for % here.
        content = content.formatted(atomsCode);
        return content;
    }

    /**
     * A null or blank separator means the system line separator; this is what the plain page and
     * the clipboard use. With no uploaded path, the result is just the message between two
     * separators, e.g. "\nThere are no data of geometry.\n" where the separator is \n.
     */
    private String createAtomsCode(String lineSeparator) {
        if (lineSeparator == null || lineSeparator.isBlank()) {
            lineSeparator = System.lineSeparator();
        }

        String atomsCode = null;

        String uploadedFilePath = this.jupyterView.getUploadedFilePath();
        if (uploadedFilePath != null && !uploadedFilePath.isBlank()) {
            atomsCode = "";

            // In JupyterMode.MATLANTIS, the path is taken relative to the user's home directory.
            // In other modes, the generated code finds the working directory of the Jupyter server
            // process: on Linux through /proc of JPY_PARENT_PID, elsewhere through psutil's parent
            // process.
            if (this.jupyterView.getMode() == JupyterMode.MATLANTIS) {
                atomsCode += "import os" + lineSeparator;
                atomsCode += "from ase import io" + lineSeparator;
                atomsCode += "" + lineSeparator;
                atomsCode += "myPath  = os.path.expanduser('~/%s')" + lineSeparator;
            } else {
                atomsCode += "import os" + lineSeparator;
                atomsCode += "import platform" + lineSeparator;
                atomsCode += "import psutil" + lineSeparator;
                atomsCode += "from ase import io" + lineSeparator;
                atomsCode += "" + lineSeparator;
                atomsCode += "if platform.system() == 'Linux':" + lineSeparator;
                atomsCode += "    # for Linux" + lineSeparator;
                // The %% pairs survive the formatted() call below as single %, so the Python line
                // keeps its '%s' % ... formatting while only the later %s receives the path.
                atomsCode += "    rootPath = os.readlink('/proc/%%s/cwd' %% os.environ['JPY_PARENT_PID'])" + lineSeparator;
                atomsCode += "else:" + lineSeparator;
                atomsCode += "    # for Windows or macOS" + lineSeparator;
                atomsCode += "    parentProc = psutil.Process().parent()" + lineSeparator;
                atomsCode += "    rootPath   = parentProc.cwd()" + lineSeparator;
                atomsCode += "" + lineSeparator;
                atomsCode += "myPath  = rootPath + '/%s'" + lineSeparator;
            }

            atomsCode += "myAtoms = io.read(myPath, index=0)" + lineSeparator;

            atomsCode += "" + lineSeparator;
            // No separator after print; each NGL block below starts with two separators, which
            // leaves one blank line before it.
            atomsCode += "print(myAtoms)";

            // The NGL lines are added only when the view uses NGLView. Molecule views call
            // nglview.show_ase with its GUI. Other views go through ase.visualize.view with the
            // ngl viewer.
            if (this.jupyterView.isUsingNGLView()) {
                if (this.jupyterView.isNGLViewForMolecule()) {
                    atomsCode += "" + lineSeparator;
                    atomsCode += "" + lineSeparator;
                    atomsCode += "import nglview";
                    atomsCode += "" + lineSeparator;
                    atomsCode += "nglview.show_ase(myAtoms, gui=True)";
                } else {
                    atomsCode += "" + lineSeparator;
                    atomsCode += "" + lineSeparator;
                    atomsCode += "from ase.visualize import view";
                    atomsCode += "" + lineSeparator;
                    atomsCode += "view(myAtoms, viewer='ngl')";
                }
            }

            // Fills the single remaining %s with the uploaded path, e.g. path "data/x.cif" gives
            // myPath = os.path.expanduser('~/data/x.cif') in JupyterMode.MATLANTIS.
            atomsCode = atomsCode.formatted(uploadedFilePath);
        } else {
            atomsCode = lineSeparator + NO_GEOMETRY_MESSAGE + lineSeparator;
        }

        return atomsCode;
    }

    /**
     * The Copy button, the copy pane, the context menu item, Shortcut+C or Shortcut+S in the
     * WebView, and the Copy dialog button all end here.
     */
    private void copyAtomsCode() {
        if (this.copyAtomsCodeThread == null) {
            this.copyAtomsCodeThread = new FXBufferedThread(BUFFERING_TIME, true);
            this.copyAtomsCodeThread.setFirstSleeping(false);
        }

        this.copyAtomsCodeThread.runLater(() -> this.copyAtomsCode__());
    }

    private void copyAtomsCode__() {
        if (this.aceEditorCopyPane != null) {
            this.runButtonAnimation(this.aceEditorCopyPane);
        }

        // The code is rebuilt rather than read from the page, so the clipboard gets real line
        // separators instead of the \n escapes used in the Ace page.
        String atomsCode = this.createAtomsCode(null);

        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(atomsCode);

        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard != null) {
            clipboard.setContent(clipboardContent);
        }
    }

    private void setupGeometryTab() {
        if (this.geometryTab == null) {
            return;
        }

        // The file is fetched when the tab is selected only if the area is still blank, so a
        // loaded geometry is not downloaded again on each visit. F5 and the reload button force a
        // new fetch.
        this.geometryTab.setOnSelectionChanged(event -> {
            if (!this.geometryTab.isSelected()) {
                return;
            }

            if (this.geometryArea != null) {
                String text = this.geometryArea.getText();
                if (text == null || text.isBlank()) {
                    this.reloadGeometry();
                }
            }
        });
    }

    private void setupGeometryArea() {
        if (this.geometryArea == null) {
            return;
        }

        // The leading separator pushes the prompt message one line down, matching the layout of
        // the code tab's empty message.
        this.geometryArea.setPromptText(System.lineSeparator() + NO_GEOMETRY_MESSAGE);

        this.geometryArea.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }
            if (event.getCode() == KeyCode.F5) {
                this.reloadGeometry();
            }
        });
    }

    private void setupGeometryReloadButton() {
        if (this.geometryReloadButton == null || this.geometryReloadPane == null) {
            return;
        }

        this.geometryReloadPane.getStyleClass().add(GRAPHIC_CLASS);
        this.geometryReloadPane.setOnMouseClicked(event -> {
            if (this.geometryReloadButton == null) {
                return;
            }
            EventHandler<ActionEvent> handler = this.geometryReloadButton.getOnAction();
            if (handler != null) {
                handler.handle(new ActionEvent());
            }
        });

        this.geometryReloadButton.setText("");
        this.geometryReloadButton.setTooltip(new Tooltip("reload"));
        this.geometryReloadButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.ARROW_ROUND, GRAPHIC_SIZE, this.darkMode ? GRAPHIC_STYLE_DARK : GRAPHIC_STYLE_LIGHT));
        this.geometryReloadButton.setOnAction(event -> this.reloadGeometry());
    }

    /**
     * Created on the first reload and reused by the tab selection handler, F5 and the reload
     * button.
     */
    private void reloadGeometry() {
        if (this.reloadGeometryThread == null) {
            this.reloadGeometryThread = new FXBufferedThread(BUFFERING_TIME, true);
            this.reloadGeometryThread.setFirstSleeping(false);
        }

        this.reloadGeometryThread.runLater(() -> this.reloadGeometry__());
    }

    /**
     * With no uploaded path it returns before the flash, so nothing visible happens. A null
     * download result clears the area, and the next tab selection tries again.
     */
    private void reloadGeometry__() {
        String path = this.jupyterView.getUploadedFilePath();
        if (path == null || path.isBlank()) {
            return;
        }

        if (this.geometryReloadPane != null) {
            this.runButtonAnimation(this.geometryReloadPane);
        }

        String text = this.jupyterView.downloadFromJupyter(path);
        if (this.geometryArea != null) {
            if (text != null) {
                this.geometryArea.setText(text);
            } else {
                this.geometryArea.setText("");
            }
        }
    }

    /**
     * Flashes the pane from light sky blue back to the base colour over BUFFERING_TIME ms, and
     * then drops the inline style so the stylesheet applies again.
     */
    private void runButtonAnimation(BorderPane pane) {
        if (pane == null) {
            return;
        }

        Color color1 = Color.web(this.darkMode ? BASE_COLOR_DARK : BASE_COLOR_LIGHT);
        Color color2 = Color.LIGHTSKYBLUE;

        // Colour channels are turned from 0–1 fractions into numbers for the rgb() style string.
        double r1 = 256.0 * color1.getRed();
        double g1 = 256.0 * color1.getGreen();
        double b1 = 256.0 * color1.getBlue();

        double r2 = 256.0 * color2.getRed();
        double g2 = 256.0 * color2.getGreen();
        double b2 = 256.0 * color2.getBlue();

        // The rate starts at 0 and the timeline drives it to 1.0. The listener only fires on
        // changes, so the starting value never sets a style.
        SimpleDoubleProperty colorRateProperty = new SimpleDoubleProperty(0.0);
        colorRateProperty.addListener(observable -> {
            double colorRate = colorRateProperty.get();
            if (colorRate > 0.0) {
                // x1 = sin(pi/2 * rate) weights the base colour. At rate 0.5, x1 is about 0.707,
                // so about 71% base colour and 29% sky blue. At rate 1.0 it is pure base colour,
                // which makes the fade fast at first and slow at the end.
                double x1 = Math.sin(0.5 * Math.PI * colorRate);
                double x2 = 1.0 - x1;

                int r = (int) (r1 * x1 + r2 * x2);
                int g = (int) (g1 * x1 + g2 * x2);
                int b = (int) (b1 * x1 + b2 * x2);

                pane.setStyle("-fx-background-color: rgb(" + r + "," + g + "," + b + ")");
            } else {
                pane.setStyle(null);
            }
        });

        KeyValue keyValue = new KeyValue(colorRateProperty, 1.0);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(BUFFERING_TIME), keyValue);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        timeline.getKeyFrames().add(keyFrame);
        // Setting -1.0 lands in the else branch of the listener and clears the inline style once
        // the flash ends.
        timeline.setOnFinished(event -> colorRateProperty.set(-1.0));

        timeline.playFromStart();
    }
}
