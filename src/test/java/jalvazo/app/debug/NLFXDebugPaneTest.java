package jalvazo.app.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXDebugPaneTest {

    /**
     * the pane takes over System.out and System.err; the originals are put back after all tests.
     */
    private static final PrintStream OUT = System.out;
    private static final PrintStream ERR = System.err;

    private static Node content;

    @BeforeAll
    static void createPane() throws Exception {
        TestEnv.startFX();
        // set before the isDebugPane check below, which reads this property.
        Environments.getProp().setProperty("debug_pane", true);
        // as NLFXMain: InitUtilLogFiles at init, the pane at start
        if (Environments.getDebug().isDebugPane()) {
            // made early, as at program start, so output printed before the pane exists is kept:
            // the early-out line must show up too.
            NLFXDebugFactory.getInstance();
        }
        System.out.println("early-out");
        content = TestEnv.onFX(() -> NLFXDebugFactory.getInstance().getPane(new NLFXMainController()).getContent());
    }

    @AfterAll
    static void restore() {
        System.setOut(OUT);
        System.setErr(ERR);
    }

    private static <T> T find(String id) {
        // the second child of the content is the tab pane; every tab is searched.
        for (Tab tab : ((TabPane) ((HBox) content).getChildrenUnmodifiable().get(1)).getTabs()) {
            Node node = tab.getContent().lookup("#" + id);
            if (node != null) {
                @SuppressWarnings("unchecked")
                T t = (T) node;
                return t;
            }
        }
        throw new AssertionError(id);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // up to 100 checks 100 ms apart, each on the FX thread, then a last one that must pass.
        for (int i = 0; i < 100 && !TestEnv.onFX(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestEnv.onFX(condition));
    }

    @Test
    void capturesStdoutAndStderr() throws Exception {
        System.out.println("later-out");
        System.err.println("later-err");
        TextArea outArea = find("outArea");
        TextArea errArea = find("errArea");
        // stderr must not appear in the output area.
        waitFor(() -> outArea.getText().contains("early-out") && outArea.getText().contains("later-out")
                && errArea.getText().contains("later-err") && !outArea.getText().contains("later-err"));
    }

    @Test
    void listsProjectsFolder() throws Exception {
        File file = new File(Environments.getProjectsPath(), "debug-listed.txt");
        Files.writeString(file.toPath(), "x");
        // the tree is read only on reload, so the new file needs one.
        TestEnv.onFX(() -> ((Button) find("fileReloadButton")).fire());
        TreeView<File> tree = find("fileTreeView");
        waitFor(() -> tree.getRoot() != null
                && tree.getRoot().getChildren().stream().map(TreeItem::getValue).anyMatch(file::equals));
    }

    @Test
    void deletesTheSelectedProjectFiles() throws Exception {
        // inside the test home.
        File dir = Files.createTempDirectory(TestEnv.home().toPath(), "debug-project").toFile();
        TreeItem<File> root = new TreeItem<>(dir);
        for (String name : new String[] { "a.in", "b.out", "c.log" }) {
            Files.writeString(new File(dir, name).toPath(), "x");
            root.getChildren().add(new TreeItem<>(new File(dir, name)));
        }
        TreeView<File> tree = find("projTreeView");
        TestEnv.onFX(() -> {
            root.setExpanded(true);
            tree.setRoot(root);
            // index 0 is the expanded root, so 1 to 3 are the three files; the first context menu
            // item deletes them.
            tree.getSelectionModel().selectIndices(1, 2, 3);
            tree.getContextMenu().getItems().get(0).fire();
        });
        // checked right after the FX call without waiting, so the deletion is done on disk and in
        // the tree within it.
        assertEquals(0, dir.list().length);
        assertEquals(0, root.getChildren().size());
    }

    @Test
    void addsAndOverwritesProperty() throws Exception {
        TableView<PropElement> table = find("propTable");
        TestEnv.onFX(() -> {
            Stage stage = new Stage();
            // table cells exist only once the table is shown in a stage on its tab, which the cell
            // check at the end needs.
            stage.setScene(new Scene(new StackPane(content), 800, 400));
            stage.show();
            TabPane tabPane = (TabPane) ((HBox) content).getChildrenUnmodifiable().get(1);
            tabPane.getSelectionModel().select(tabPane.getTabs().stream().filter(t -> "Properties".equals(t.getText())).findFirst().get());
            ((Button) find("propReloadButton")).fire();
            assertTrue(table.getItems().stream().anyMatch(p -> "debug_pane".equals(p.getKey())));
            // the same key is added twice: the second value replaces the first and only one row
            // remains.
            for (String value : new String[] { "one", "two" }) {
                ((TextField) find("keyField")).setText("debug_test_key");
                ((TextField) find("valueField")).setText(value);
                ((Button) find("propAddButton")).fire();
                // layout makes the cells show the current items.
                table.layout();
            }
        });
        assertEquals("two", Environments.getProp().getProperty("debug_test_key"));
        assertEquals(1, TestEnv.onFX(() -> table.getItems().stream().filter(p -> "debug_test_key".equals(p.getKey())).count()));
        // the row shows the new value
        TestEnv.onFX(() -> {
            // column 1 holds the values; exactly one cell shows this key's value.
            assertEquals(List.of("two"), table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                    .filter(c -> c.getTableColumn() == table.getColumns().get(1) && c.getTableRow().getItem() != null
                            && "debug_test_key".equals(((PropElement) c.getTableRow().getItem()).getKey()))
                    .map(TableCell::getText).collect(Collectors.toList()));
        });
    }

    @Test
    void runsCurlOnFileURL() throws Exception {
        File file = new File(Environments.getProjectsPath(), "debug-curl.json");
        Files.writeString(file.toPath(), "{\"alpha\":1}");
        String text = TestEnv.onFX(() -> {
            ((TextField) find("curlField")).setText(file.toURI().toString());
            ((Button) find("curlButton")).fire();
            // read right after firing, so the request finishes within the FX call.
            return ((TextArea) find("curlArea")).getText();
        });
        // the text shows the JSON reformatted, with a space after the colon, unlike the file.
        assertTrue(text.contains("\"alpha\": 1"), text);
    }
}
