/*
 * Runs end-to-end checks of the Jupyter features against a real jupyter notebook server and a main
 * window built from NLFXMain.fxml. The server and window are started once before all tests and
 * kept in static fields that every test shares. Tests write small silicon structures into
 * temporary project folders and fire context-menu items or project buttons on the FX thread. They
 * then poll with waitFor until the upload, the selected tab or a dialog appears. The server's
 * contents API and ase in python confirm what was uploaded; at the end the server is stopped, the
 * window closed and the JVM's cookies for the server expired.
 */
package jalvazo.app.jupyter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.explorer.body.menuitem.NLFXJupyterLabMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXMaterialsProjectMenuItem;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.writer.AtomsToJupyter;
import jalvazo.com.env.Environments;
import jalvazo.com.webbrowser.WebBrowser;
import jalvazo.project.Project;

import java.io.File;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Debian's jupyter-notebook on 127.0.0.1 with a token at a free port; the main window as NLFXMain makes it
class NLFXJupyterTest {

    /**
     * Extended XYZ of two silicon atoms whose lattice vectors are the face diagonals (0, 2.7, 2.7)
     * and so on. The cell volume is 2 × 2.7³ = 39.366, the value the ase check expects.
     */
    private static final String SILICON = "2\nLattice=\"0 2.7 2.7 2.7 0 2.7 2.7 2.7 0\"\nSi 0 0 0\nSi 1.35 1.35 1.35\n";

    /**
     * Folder the notebook server serves; uploads land in it under their file names.
     */
    private static File root;
    /**
     * Tree URL with the token. The contents API URL is derived from it, and it is put back as the
     * Jupyter mode URL after a test swaps that.
     */
    private static String url;
    private static Process jupyter;
    /**
     * The main window's controller, tab pane and stage are set on the FX thread during setup and
     * read by every test.
     */
    private static NLFXMainController controller;
    private static TabPane tabPane;
    private static Stage stage;

    /**
     * Binding port 0 lets the system pick an unused port. The socket is closed at once, so the
     * port is either handed to the server or used as one where nothing listens.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startJupyterAndMainWindow() throws Exception {
        TestEnv.startFX();
        root = Files.createTempDirectory("jupyter-root").toFile();
        int port = freePort();
        // timeout ends the server after 600 seconds in any case. port-retries=0 makes it fail
        // rather than move to another port, so the URL built below stays right.
        List<String> command = new ArrayList<>(List.of("timeout", "600", "jupyter", "notebook", "--no-browser", "--ip=127.0.0.1",
                "--port=" + port, "--port-retries=0", "--NotebookApp.token=t0ken", "--notebook-dir=" + root.getPath()));
        // Jupyter will not run as root without --allow-root.
        if ("root".equals(System.getProperty("user.name"))) {
            command.add("--allow-root");
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(root); // started in its folder, as the code of the dialog expects
        // Whatever the server keeps under HOME goes into the test home.
        builder.environment().put("HOME", TestEnv.home().getPath());
        jupyter = builder.redirectErrorStream(true).redirectOutput(new File(TestEnv.home(), "jupyter.log")).start();
        url = "http://127.0.0.1:" + port + "/tree?token=t0ken";
        HttpClient client = HttpClient.newHttpClient();
        // Polls /api every 100 ms for up to 30 s until its JSON mentions a version. get returns an
        // empty string while connections are refused, so the loop keeps waiting. After 30 s it
        // gives up silently and later checks fail instead.
        for (int i = 0; i < 300 && !get(client, "http://127.0.0.1:" + port + "/api").contains("version"); i++) {
            Thread.sleep(100);
        }
        // Points the Jupyter mode at this server under the property the dialog uses.
        Environments.getProp().setProperty("jupyter_url_jupyter", url);

        // Builds the main window as NLFXMain does; the controller is set before load so the FXML
        // binds to this instance.
        TestEnv.onFX(() -> {
            controller = new NLFXMainController();
            FXMLLoader loader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            loader.setController(controller);
            Parent parent = loader.load();
            stage = new Stage();
            stage.setScene(new Scene(parent, 1000, 700));
            controller.setStage(stage);
            controller.setExplorer(new NLFXExplorer(controller));
            stage.show();
            // lookup returns the first tab pane in the scene. Tests read the selected tab's user
            // data from it.
            tabPane = (TabPane) parent.lookup(".tab-pane");
            // as NLFXMain.start does
            AtomsToJupyter.setJupyterOpening((jupyterMode, jupyterScript) -> controller.showJupyter(jupyterMode, jupyterScript != null));
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        jupyter.destroy();
        TestEnv.onFX(() -> stage.close());
        // the cookies of Jupyter's pages are the browser's (the JVM's), for 127.0.0.1 whatever the port: gone for later tests
        URI uri = URI.create(url);
        CookieHandler handler = CookieHandler.getDefault();
        // Each Cookie header value is split into name=value pairs. Every name is put back with an
        // empty value and Max-Age=0, which expires it in the default handler's store.
        for (String cookie : handler.get(uri, Map.of()).getOrDefault("Cookie", List.of())) {
            for (String pair : cookie.split(";\\s*")) {
                handler.put(uri, Map.of("Set-Cookie", List.of(pair.split("=")[0] + "=; Max-Age=0; Path=/")));
            }
        }
    }

    /**
     * Any failure, such as a refused connection while the server starts, gives an empty body
     * instead of an exception.
     */
    private static String get(HttpClient client, String uri) {
        try {
            return client.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs the callable on the FX thread every 100 ms for up to 30 s. Both null and Boolean.FALSE
     * mean not ready, so a caller can return either a value or a condition. Returns null on
     * timeout, which the callers' assertions turn into a failure.
     */
    private static <T> T waitFor(Callable<T> callable) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = TestEnv.onFX(callable);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    // the items of the explorer's context menu for the file, as the explorer builds it
    private static MenuItem menuItem(File file, Class<?> clazz) throws Exception {
        NLFXExplorerBody body = TestEnv.onFX(() -> new NLFXExplorerBody(controller));
        // createContextMenu is private, so it is reached by reflection and run on a fresh explorer
        // body.
        Method create = NLFXExplorerBody.class.getDeclaredMethod("createContextMenu", NLFXIcon.class);
        create.setAccessible(true);
        ContextMenu menu = TestEnv.onFX(() -> (ContextMenu) create.invoke(body, new NLFXIcon(file)));
        // Gives the first item of the class, or null when the explorer leaves that item out for
        // this file.
        return menu.getItems().stream().filter(clazz::isInstance).findFirst().orElse(null);
    }

    private static File structure(String name) throws Exception {
        // Each call makes a new folder under the projects path, so structures with the same name
        // never collide.
        File file = new File(Files.createTempDirectory(new File(Environments.getProjectsPath()).toPath(), "j").toFile(), name);
        Files.writeString(file.toPath(), SILICON);
        return file;
    }

    // the file on the server, through the contents API with the token
    private static String contents(String path) throws Exception {
        // Swaps the tree path for the contents path and keeps the token, so Si2.xyz gives
        // /api/contents/Si2.xyz?content=1&token=t0ken. Errors give an empty string.
        return get(HttpClient.newHttpClient(), url.replace("/tree?token=", "/api/contents/" + path + "?content=1&token="));
    }

    private static NLFXJupyter selectedJupyter() throws Exception {
        // Returns the NLFXJupyter held as user data by the selected tab, or null if no such tab is
        // selected within the timeout.
        return waitFor(() -> {
            Object data = tabPane.getSelectionModel().getSelectedItem().getUserData();
            return data instanceof NLFXJupyter ? (NLFXJupyter) data : null;
        });
    }

    private static DialogPane dialog(String text) throws Exception {
        // Matches a showing dialog by header prefix or window title. String.valueOf turns a
        // missing header into "null", so startsWith never fails on it.
        return waitFor(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                .filter(p -> String.valueOf(p.getHeaderText()).startsWith(text) || text.equals(((Stage) p.getScene().getWindow()).getTitle()))
                .findFirst().orElse(null));
    }

    @Test
    void jupyterLabItemUploadsAndTheDialogShowsCodeAndGeometry() throws Exception {
        File file = structure("Si2.xyz");
        // Firing the item must upload the file into the server's folder and select a Jupyter tab.
        MenuItem item = menuItem(file, NLFXJupyterLabMenuItem.class);
        TestEnv.onFX(() -> item.fire());

        File uploaded = new File(root, "Si2.xyz");
        String text = Files.readString(uploaded.toPath());
        // The contents API returns the file inside JSON, hence the escaped newline and quote.
        assertTrue(contents("Si2.xyz").contains("\"content\": \"2\\nLattice=\\\""), contents("Si2.xyz"));
        // ase reads it back as the same crystal
        String python3 = new File("/usr/bin/python3").isFile() ? "/usr/bin/python3" : "python3"; // Debian's, with python3-ase
        // index=0 reads the first frame. The printed line must give the formula, periodicity along
        // all three axes and the cell volume.
        Process python = new ProcessBuilder(python3, "-c", "from ase import io; a = io.read('" + uploaded.getPath()
                + "', index=0); print(a.get_chemical_formula(), all(a.pbc), round(a.get_volume(), 3))").redirectErrorStream(true).start();
        assertEquals("Si2 True 39.366", new String(python.getInputStream().readAllBytes()).trim());

        NLFXJupyter jupyter = selectedJupyter();
        assertNotNull(jupyter);
        WebBrowser browser = jupyter.getWebBrowser();
        // The page title contains Home once the notebook tree has loaded. The current location
        // serves as the failure message.
        assertNotNull(waitFor(() -> String.valueOf(browser.getTitle()).contains("Home")), browser.getLocation());

        TestEnv.onFX(() -> jupyter.showAtomsCode());
        DialogPane pane = dialog("Code to get ase.Atoms");
        // The code is shown as a web page, so its text is read from the body once it contains
        // myAtoms.
        WebView view = TestEnv.onFX(() -> (WebView) pane.lookup(".web-view"));
        String code = waitFor(() -> {
            Object body = view.getEngine().executeScript("document.body ? document.body.innerText : ''");
            return String.valueOf(body).contains("myAtoms") ? String.valueOf(body) : null;
        });
        assertNotNull(code);
        // The path must be built from rootPath and the uploaded file's name.
        assertTrue(code.contains("myPath  = rootPath + '/Si2.xyz'") && code.contains("myAtoms = io.read(myPath, index=0)"), code);

        // the geometry tab: the text downloaded back from the server
        TestEnv.onFX(() -> {
            TabPane tabs = (TabPane) pane.lookup(".tab-pane");
            // Selecting index 1 shows the geometry tab. Its text area must hold exactly the text
            // read from the uploaded file above.
            tabs.getSelectionModel().select(1);
        });
        assertEquals(text, waitFor(() -> {
            String area = ((TextArea) pane.lookup(".text-area")).getText();
            return area == null || area.isEmpty() ? null : area;
        }));
        TestEnv.onFX(() -> ((Button) pane.lookupButton(ButtonType.CLOSE)).fire());
    }

    @Test
    void projectJupyterItemUploadsTheProjectStructure() throws Exception {
        // showFile is called off the FX thread; only the controller lookup and the button press
        // run on it.
        Project project = controller.showFile(structure("proj.xyz"));
        NLFXProjectController projectController = TestEnv.onFX(() -> controller.getProjectController(project));
        TestEnv.onFX(() -> projectController.getNode().lookupAll(".button").stream()
                .filter(n -> n instanceof Button && "Jupyter".equals(((Button) n).getText())).findFirst().map(n -> (Button) n).get().fire());

        String name = project.getDirectory().getName() + ".xyz";
        // The structure is uploaded under the project folder's name plus .xyz. 1.3500000000 is the
        // second atom's coordinate written with ten decimals.
        assertTrue(contents(name).contains("\"name\": \"" + name + "\"") && contents(name).contains(" 1.3500000000"), contents(name));
        assertNotNull(selectedJupyter());
        // Exactly one tab holds an NLFXJupyter even when another test opened one before, so the
        // window keeps a single Jupyter tab.
        assertEquals(1, TestEnv.onFX(() -> tabPane.getTabs().stream().filter(t -> t.getUserData() instanceof NLFXJupyter).count()).intValue());
    }

    @Test
    void uploadWithNoServerFailsWithMessage() throws Exception {
        File file = structure("none.xyz");
        MenuItem item = menuItem(file, NLFXJupyterLabMenuItem.class);
        // A fresh free port has no listener, so the upload must fail. The finally block restores
        // the real server's URL for the other tests.
        Environments.getProp().setProperty("jupyter_url_jupyter", "http://127.0.0.1:" + freePort() + "/lab?token=x");
        try {
            Tab selected = TestEnv.onFX(() -> tabPane.getSelectionModel().getSelectedItem());
            TestEnv.onFX(() -> item.fire());
            DialogPane pane = dialog("Cannot upload none.xyz to Jupyter.");
            assertNotNull(pane);
            assertTrue(pane.getContentText().contains("no Jupyter server answers at http://127.0.0.1:"), pane.getContentText());
            TestEnv.onFX(() -> pane.getScene().getWindow().hide());
            // A failed upload must leave the selected tab as it was.
            assertEquals(selected, TestEnv.onFX(() -> tabPane.getSelectionModel().getSelectedItem()));
        } finally {
            Environments.getProp().setProperty("jupyter_url_jupyter", url);
        }
    }

    @Test
    void materialsProjectItemOpensTheMaterialPage() throws Exception {
        // only entries named with a material id have it; only structure files go to Jupyter
        File text = new File(structure("x.xyz").getParentFile(), "notes.txt");
        Files.writeString(text.toPath(), "x");
        assertNull(menuItem(text, NLFXMaterialsProjectMenuItem.class));
        assertNull(menuItem(text, NLFXJupyterLabMenuItem.class));
        // amp-149x.txt contains mp-149 inside other text and gets no item, unlike the Si_mp-149
        // folder below.
        assertNull(menuItem(new File(text.getParentFile(), "amp-149x.txt"), NLFXMaterialsProjectMenuItem.class));

        File entry = new File(text.getParentFile(), "Si_mp-149");
        entry.mkdir();
        MenuItem item = menuItem(entry, NLFXMaterialsProjectMenuItem.class);
        TestEnv.onFX(() -> item.fire());
        WebBrowser browser = waitFor(() -> {
            Object data = tabPane.getSelectionModel().getSelectedItem().getUserData();
            return data instanceof WebBrowser ? (WebBrowser) data : null;
        });
        String page = "https://next-gen.materialsproject.org/materials/mp-149";
        // The browser tab loads asynchronously, so the location is polled until it reaches the
        // page for the id taken from the folder name.
        assertEquals(page, waitFor(() -> page.equals(browser.getLocation()) ? page : null));
    }
}
