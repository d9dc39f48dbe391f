package jalvazo.app.explorer.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.explorer.body.menuitem.NLFXCopyFilesMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXCutFilesMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXDeleteFilesMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXDeleteWebsMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXMakeDirectoryMenuItem;
import jalvazo.app.explorer.body.menuitem.NLFXOpenFileMenuItem;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJobTest;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of the explorer tree: its modes, opening files, copy, cut and paste, deleting and making
 * folders. Each test gets a new folder holding a.txt and an empty folder named sub.
 */
class NLFXExplorerBodyTest {

    private File projects;
    private NLFXExplorerBody body;

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.startFX();
        // The folder is made under the projects path so it shows as a top item of the tree. Its
        // random name after the "t" prefix keeps runs apart.
        this.projects = Files.createTempDirectory(new File(Environments.getProjectsPath()).toPath(), "t").toFile();
        Files.writeString(new File(this.projects, "a.txt").toPath(), "hello explorer");
        new File(this.projects, "sub").mkdir();
        // The body is built after the folder and its files exist, so its first listing can hold
        // them.
        this.body = TestEnv.onFX(() -> new NLFXExplorerBody(new NLFXMainController()));
    }

    /**
     * The body's node is the tree itself, so the unchecked cast holds.
     */
    private TreeView<NLFXIcon> tree() {
        @SuppressWarnings("unchecked")
        TreeView<NLFXIcon> tree = (TreeView<NLFXIcon>) this.body.getNode();
        return tree;
    }

    /**
     * Names of the direct children, in tree order.
     */
    private static List<String> names(TreeItem<NLFXIcon> item) {
        return item.getChildren().stream().map(i -> i.getValue().getName()).collect(Collectors.toList());
    }

    // the item of a file of the test folder, picked in the tree.
    private NLFXIcon pick(String name) throws Exception {
        return TestEnv.onFX(() -> {
            TreeItem<NLFXIcon> folder = this.tree().getRoot().getChildren().stream()
                    .filter(i -> i.getValue().getFile().equals(this.projects)).findFirst().get();
            // The folder is expanded before its children are searched, since the sought item sits
            // inside it.
            folder.setExpanded(true);
            TreeItem<NLFXIcon> item = folder.getChildren().stream()
                    .filter(i -> i.getValue().getName().equals(name)).findFirst().get();
            // Clearing first leaves this item as the only pick.
            this.tree().getSelectionModel().clearSelection();
            this.tree().getSelectionModel().select(item);
            return item.getValue();
        });
    }

    // fires an item that asks in a dialog, then answers the dialog.
    private static void fireAndAnswer(MenuItem item, ButtonType button, Consumer<DialogPane> filling) throws Exception {
        // The item is fired later on the FX thread, because its dialog stays up until answered.
        // The loop below looks for that dialog meanwhile.
        Platform.runLater(item::fire);
        DialogPane pane = null;
        // Up to 100 looks 100 ms apart, about 10 s in all. The dialog is told apart from other
        // windows by holding the wanted button.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            pane = TestEnv.onFX(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                    .map(r -> (DialogPane) r).filter(r -> r.lookupButton(button) != null).findFirst().orElse(null));
        }
        // An effectively final copy for the lambda. If no dialog was found it is null, and the
        // lambda fails the test.
        DialogPane found = pane;
        TestEnv.onFX(() -> {
            filling.accept(found);
            ((javafx.scene.control.Button) found.lookupButton(button)).fire();
        });
    }

    // the item's work goes on after the dialog closes
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 50 checks 100 ms apart, about 5 s. The last check is asserted so that a timeout
        // fails the test.
        for (int i = 0; i < 50 && !TestEnv.onFX(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestEnv.onFX(condition::getAsBoolean));
    }

    @Test
    void listsProjectsFolderAndSwitchesModes() throws Exception {
        // A web page and a recent file are made first, so the WEB and RECENTLY_USED lists are not
        // empty.
        File web = new File(Environments.getWebsites().getWebdataPath(), "page.html");
        Files.writeString(web.toPath(), "<html/>");
        NLFXExplorerBody.addRecentlyUsed(new File(this.projects, "a.txt"));
        TestEnv.onFX(() -> {
            NLFXExplorer explorer = new NLFXExplorer(new NLFXMainController());
            @SuppressWarnings("unchecked")
            TreeView<NLFXIcon> tree = (TreeView<NLFXIcon>) explorer.getNode().lookup(".tree-view");
            List<String> top = names(tree.getRoot());
            assertTrue(top.contains(this.projects.getName()));
            // The .system folder is kept out of the list.
            assertFalse(top.contains(".system"));
            @SuppressWarnings("unchecked")
            ChoiceBox<NLFXExplorerBody.Mode> choice = (ChoiceBox<NLFXExplorerBody.Mode>) explorer.getNode().lookup(".choice-box");
            choice.setValue(NLFXExplorerBody.Mode.WEB);
            assertEquals(List.of("page.html"), names(tree.getRoot()));
            choice.setValue(NLFXExplorerBody.Mode.RECENTLY_USED);
            assertEquals("a.txt", names(tree.getRoot()).get(0));
            TextField search = (TextField) explorer.getNode().lookup(".text-field");
            // The upper-case name checks that the search ignores case. Firing the field's action
            // also switches the choice to SEARCHED.
            search.setText(this.projects.getName().toUpperCase());
            search.fireEvent(new ActionEvent());
            assertEquals(NLFXExplorerBody.Mode.SEARCHED, choice.getValue());
            assertEquals(List.of(this.projects.getName()), names(tree.getRoot()));
        });
    }

    @Test
    void browsesServerFoldersAndOpensAFileInMachinesMode() throws Exception {
        SSHServer server = SSHJobTest.server("explorer-machines");
        // The server's work path is a local folder, so files written here show up as the server's
        // files.
        File remote = new File(server.getWorkPath(), "remote-dir");
        remote.mkdirs();
        Files.writeString(new File(remote, "remote.txt").toPath(), "x");
        TreeItem<NLFXIcon> item = TestEnv.onFX(() -> {
            this.body.setMode(NLFXExplorerBody.Mode.MACHINES);
            TreeItem<NLFXIcon> serverItem = this.tree().getRoot().getChildren().stream()
                    .filter(i -> i.getValue().getName().equals("explorer-machines")).findFirst().get();
            serverItem.setExpanded(true);
            return serverItem;
        });
        // A server's folders are listed in the background, so the test waits for them.
        waitFor(() -> names(item).contains("remote-dir"));
        TreeItem<NLFXIcon> dir = item.getChildren().get(names(item).indexOf("remote-dir"));
        TestEnv.onFX(() -> dir.setExpanded(true));
        waitFor(() -> names(dir).equals(List.of("remote.txt")));

        // double-click: the file is downloaded to its place under the home folder and shown
        NLFXIcon file = TestEnv.onFX(() -> dir.getChildren().get(0).getValue());
        // openIcon is private. Calling it through reflection stands in for a double-click.
        Method open = NLFXExplorerBody.class.getDeclaredMethod("openIcon", NLFXIcon.class);
        open.setAccessible(true);
        TestEnv.onFX(() -> open.invoke(this.body, file));
        // The icon's file is the local copy, and its text is the server file's text.
        assertEquals("x", Files.readString(file.getFile().toPath()));

        // the explorer reloads (as when a project opens): the open server folders stay open
        TestEnv.onFX(() -> this.body.reload());
        // Reloading rebuilds the tree, so the server item is looked up anew in each check.
        waitFor(() -> {
            TreeItem<NLFXIcon> item2 = this.tree().getRoot().getChildren().stream()
                    .filter(i -> i.getValue().getName().equals("explorer-machines")).findFirst().get();
            int index = names(item2).indexOf("remote-dir");
            return index >= 0 && names(item2.getChildren().get(index)).equals(List.of("remote.txt"));
        });
    }

    @Test
    void opensFileInTextView() throws Exception {
        File file = new File(this.projects, "a.txt");
        String text = TestEnv.onFX(() -> {
            new NLFXOpenFileMenuItem(file.getPath()).fire();
            // The first window holding a text area is the one the menu item opened.
            return Window.getWindows().stream().map(w -> w.getScene().getRoot().lookup(".text-area"))
                    .filter(n -> n != null).map(n -> ((TextArea) n).getText()).findFirst().orElse(null);
        });
        assertEquals("hello explorer", text);
    }

    @Test
    void copiesAndCutsThenPastes() throws Exception {
        NLFXIcon file = this.pick("a.txt");
        TestEnv.onFX(() -> new NLFXCopyFilesMenuItem(file, this.body).fire());
        NLFXIcon sub = this.pick("sub");
        TestEnv.onFX(() -> this.body.pasteIcons(sub));
        // The second paste of the same file takes the name a.txt_2 and does not overwrite a.txt.
        TestEnv.onFX(() -> this.body.pasteIcons(sub));
        assertTrue(new File(this.projects, "sub/a.txt").isFile());
        assertTrue(new File(this.projects, "sub/a.txt_2").isFile());
        // Copying leaves the source in place.
        assertTrue(new File(this.projects, "a.txt").isFile());

        // a folder is not pasted into itself
        TestEnv.onFX(() -> new NLFXCopyFilesMenuItem(sub, this.body).fire());
        // The clipboard now holds sub, and sub is also the target.
        TestEnv.onFX(() -> this.body.pasteIcons(sub));
        assertFalse(new File(this.projects, "sub/sub").exists());

        // The items are picked anew from the tree after the pastes.
        NLFXIcon file2 = this.pick("a.txt");
        TestEnv.onFX(() -> new NLFXCutFilesMenuItem(file2, this.body).fire());
        NLFXIcon sub2 = this.pick("sub");
        TestEnv.onFX(() -> this.body.pasteIcons(sub2));
        assertFalse(new File(this.projects, "a.txt").exists());
        // The cut file lands as a.txt_3, since a.txt and a.txt_2 are taken. The source goes and
        // the clipboard empties.
        assertTrue(new File(this.projects, "sub/a.txt_3").isFile());
        assertFalse(this.body.hasClippedFiles());
    }

    @Test
    void deletesFilesOnlyWhenConfirmed() throws Exception {
        NLFXIcon file = this.pick("a.txt");
        // Cancel must leave a.txt; the last assert checks this.
        fireAndAnswer(TestEnv.onFX(() -> new NLFXDeleteFilesMenuItem(file, this.body)), ButtonType.CANCEL, p -> {
        });
        NLFXIcon sub = this.pick("sub");
        // sub is given content, so OK must delete a folder that is not empty.
        Files.writeString(new File(this.projects, "sub/in.txt").toPath(), "x");
        fireAndAnswer(TestEnv.onFX(() -> new NLFXDeleteFilesMenuItem(sub, this.body)), ButtonType.OK, p -> {
        });
        waitFor(() -> !new File(this.projects, "sub").exists());
        assertTrue(new File(this.projects, "a.txt").exists());
    }

    @Test
    void makesDirectoryAndRefusesEmptyName() throws Exception {
        NLFXIcon sub = this.pick("sub");
        MenuItem item = TestEnv.onFX(() -> new NLFXMakeDirectoryMenuItem(sub, this.body));
        // A name of blanks only makes nothing.
        fireAndAnswer(item, ButtonType.OK, p -> ((TextField) p.lookup(".text-field")).setText("  "));
        // The name is trimmed, so "  made " makes "made".
        fireAndAnswer(item, ButtonType.OK, p -> ((TextField) p.lookup(".text-field")).setText("  made "));
        waitFor(() -> new File(this.projects, "sub/made").isDirectory());
        // One entry proves the blank answer added nothing.
        assertEquals(1, new File(this.projects, "sub").list().length);
    }

    @Test
    void deletesWebPages() throws Exception {
        File web = new File(Environments.getWebsites().getWebdataPath(), "gone.html");
        Files.writeString(web.toPath(), "<html/>");
        NLFXIcon icon = TestEnv.onFX(() -> {
            // The page is picked in WEB mode, where the delete item acts on web pages.
            this.body.setMode(NLFXExplorerBody.Mode.WEB);
            TreeItem<NLFXIcon> item = this.tree().getRoot().getChildren().stream()
                    .filter(i -> i.getValue().getName().equals("gone.html")).findFirst().get();
            this.tree().getSelectionModel().select(item);
            return item.getValue();
        });
        fireAndAnswer(TestEnv.onFX(() -> new NLFXDeleteWebsMenuItem(icon, this.body)), ButtonType.OK, p -> {
        });
        waitFor(() -> !web.exists());
    }
}
