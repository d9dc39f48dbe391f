package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.menu.NLFXTopMenu;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.exabyte.ExabyteLicense;
import jalvazo.com.webbrowser.WebBrowser;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXMainControllerTest {

    // the licence refusal ends the program through quitSystem: here it is only counted
    static final class QuitCounter extends NLFXMainController {
        /**
         * volatile: raised on the FX thread, read on the test thread.
         */
        volatile int quits = 0;

        @Override
        public void quitSystem() {
            this.quits++;
            // the exception takes the place of ending the program, so the JVM and the other tests
            // go on.
            throw new IllegalStateException("quitSystem is counted by the test.");
        }
    }

    /**
     * one window for all tests, built once; each test leaves it as it found it.
     */
    private static QuitCounter controller;
    private static BorderPane root;
    private static Stage stage;

    @BeforeAll
    static void startMainWindow() throws Exception {
        TestEnv.onFX(() -> {
            // as NLFXMain.start does
            controller = new QuitCounter();
            FXMLLoader fxmlLoader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            fxmlLoader.setController(controller);
            root = fxmlLoader.load();
            stage = new Stage();
            Scene scene = new Scene(root);
            NLFXMain.initializeStyleSheets(scene);
            stage.setScene(scene);
            controller.setStage(stage);
            controller.setExplorer(new NLFXExplorer(controller));
            stage.show();
            return null;
        });
    }

    @AfterAll
    static void closeMainWindow() throws Exception {
        TestEnv.onFX(() -> stage.close());
    }

    private static MenuItem item(String id) {
        for (Menu menu : ((MenuBar) root.getTop()).getMenus()) {
            MenuItem item = find(menu, id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * depth-first through submenus; null when no item has the id.
     */
    private static MenuItem find(MenuItem item, String id) {
        if (id.equals(item.getId())) {
            return item;
        }
        if (item instanceof Menu) {
            for (MenuItem child : ((Menu) item).getItems()) {
                MenuItem found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * runs the callable on the FX thread up to 200 times, 50 ms apart; null and FALSE mean not
     * yet, and null is returned when time runs out, so callers assert on the result.
     */
    private static <T> T waitFor(Callable<T> callable) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = TestEnv.onFX(callable);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    // the dialog pane of a shown dialog whose header (or title) is the text
    private static DialogPane waitDialog(String text) throws Exception {
        // dialogs without a header are found by their window title.
        return waitFor(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot()).filter(node -> node instanceof DialogPane)
                .map(node -> (DialogPane) node)
                .filter(pane -> text.equals(pane.getHeaderText()) || text.equals(((Stage) pane.getScene().getWindow()).getTitle()))
                .findFirst().orElse(null));
    }

    private static void press(DialogPane pane, ButtonType buttonType) throws Exception {
        TestEnv.onFX(() -> ((Button) pane.lookupButton(buttonType)).fire());
    }

    @Test
    void aboutItemShowsAboutDialog() throws Exception {
        // fired with runLater, not onFX, so the test thread stays free to find and close the
        // dialog while it is open.
        Platform.runLater(() -> item("aboutMItem").fire());
        DialogPane pane = waitDialog("About Advance/NanoLabo 2.9.1");
        assertNotNull(pane);
        String copyright = TestEnv.onFX(() -> ((Label) pane.lookup("#copyrightLabel")).getText());
        assertTrue(copyright.contains(Environments.getAdvanceSoft().getOfficialMail()), copyright);
        press(pane, ButtonType.CLOSE);
    }

    @Test
    void webItemsOpenTheirPagesInBrowserTabs() throws Exception {
        Environments.Websites web = Environments.getWebsites();
        Map<String, String> urls = new LinkedHashMap<>();
        urls.put("docEnMItem", web.getDocumentsWebsiteEN(true)); // the upgrade server can't tell: latest documents
        urls.put("docJpMItem", web.getDocumentsWebsiteJP(true));
        urls.put("asMItem", web.getAdvanceSoftWebsite());
        urls.put("nanolaboMItem", web.getAdvanceNanoLaboWebsiteEN());
        urls.put("nanolaboPdfMItem", web.getAdvanceNanoLaboPdfWebsiteEN());
        urls.put("neuralmdPdfMItem", web.getAdvanceNeuralMDPdfWebsiteEN());
        urls.put("neuralmdFfdbMItem", web.getAdvanceNeuralMDFfdbWebsite());
        urls.put("qeMItem", web.getEspressoWebsite());
        urls.put("qePseudoMItem", web.getPseudoWebsite());
        urls.put("qeManPwMItem", web.getManPwscfWebsite());
        urls.put("qeManPPMItem", web.getManPPWebsite());
        urls.put("qeManDosMItem", web.getManDosWebsite());
        urls.put("qeManProjMItem", web.getManProjwfcWebsite());
        urls.put("qeManBandMItem", web.getManBandsWebsite());
        urls.put("qeManCPMItem", web.getManCPWebSite());
        urls.put("qeManTurboLanMItem", web.getManTurboLanczosWebsite());
        urls.put("qeManTurboEelsMItem", web.getManTurboEelsWebsite());
        urls.put("qeManTurboSpecMItem", web.getManTurboSpectrumWebsite());
        urls.put("qeManPhMItem", web.getManPhWebsite());
        urls.put("qeManQ2rMItem", web.getManQ2rWebsite());
        urls.put("qeManDynmatMItem", web.getManDynmatWebsite());
        urls.put("qeManMatdynMItem", web.getManMatdynWebsite());
        urls.put("qeManNebMItem", web.getManNebWebsite());
        urls.put("lmMItem", web.getLammpsWebsite());
        urls.put("lmManMItem", web.getManLammpsWebsite());
        urls.put("tb3MItem", web.getThreeBodyTBWebsite());
        urls.put("tb3ManMItem", web.getManThreeBodyTBWebsite());
        urls.put("matlantisMItem", web.getMatlantisWebsiteEN());

        TabPane tabPane = TestEnv.onFX(() -> (TabPane) root.lookup(".tab-pane"));
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            // the size is read and the item fired in one FX call, so the count is the one just
            // before this item's tab.
            int numTabs = TestEnv.onFX(() -> {
                int size = tabPane.getTabs().size();
                item(entry.getKey()).fire();
                return size;
            });
            // the new tab is the selected one.
            Tab tab = TestEnv.onFX(() -> tabPane.getSelectionModel().getSelectedItem());
            assertEquals(numTabs + 1, TestEnv.onFX(() -> tabPane.getTabs().size()), entry.getKey());
            // each browser tab keeps its WebBrowser as user data.
            WebBrowser browser = (WebBrowser) tab.getUserData();
            // pages load in the background: wait until the browser reports the expected location.
            String location = waitFor(() -> entry.getValue().equals(browser.getLocation()) ? browser.getLocation() : null);
            assertEquals(entry.getValue(), location, entry.getKey());
            // removing the tab puts the count back for the next item.
            TestEnv.onFX(() -> tabPane.getTabs().remove(tab));
        }
    }

    @Test
    void fullScreenItemTogglesAndItsLabelFollows() throws Exception {
        Menu topMenu = ((MenuBar) root.getTop()).getMenus().get(0);
        MenuItem fullScreen = item("fullScrMItem");
        for (boolean expected : new boolean[] { true, false }) {
            // each firing switches full screen once, on and then off; the wait allows for the
            // stage changing after the call.
            TestEnv.onFX(() -> fullScreen.fire());
            assertEquals(Boolean.TRUE, waitFor(() -> stage.isFullScreen() == expected));
            // the label is read after the menu has been opened once, which lets it follow the new
            // state.
            TestEnv.onFX(() -> {
                topMenu.show();
                topMenu.hide();
            });
            assertEquals(expected ? "Exit full screen" : "Full screen", TestEnv.onFX(() -> fullScreen.getText()));
        }
    }

    @Test
    void clusterItemOpensClusterDialogOnExabyte() throws Exception {
        // on the Exabyte platform (an Exabyte licence), whose Network menu is taken away
        Field instance = License.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object license = instance.get(null);
        instance.set(null, new ExabyteLicense());
        try {
            // a fresh top menu, built under the swapped licence; the window's own menu was built
            // before the swap.
            Menu topMenu = TestEnv.onFX(() -> new NLFXTopMenu(controller).getMenu());
            MenuItem cluster = TestEnv.onFX(() -> find(topMenu, "clusterMItem"));
            assertNotNull(cluster);
            Platform.runLater(cluster::fire);
            DialogPane pane = waitDialog("Cluster");
            assertNotNull(pane);
            press(pane, ButtonType.CANCEL);
        } finally {
            instance.set(null, license);
        }
    }

    @Test
    void licenseItemRefusesAndEndsTheProgram() throws Exception {
        // runLater again, for the same reason as in the about test.
        Platform.runLater(() -> item("licenseMItem").fire());
        DialogPane error = waitDialog("ERROR IN LICENSING.");
        assertNotNull(error);
        press(error, ButtonType.OK);

        // the request dialog follows only once the error is answered.
        DialogPane request = waitDialog("Please request a license file.");
        assertNotNull(request);
        String hostText = TestEnv.onFX(() -> ((TextArea) request.lookup("#hostArea")).getText());
        assertTrue(hostText.startsWith("Host Name : "), hostText);
        // nothing is counted while the request is still open; cancelling it is what ends the
        // program.
        assertFalse(controller.quits > 0);
        press(request, ButtonType.CANCEL);

        assertTrue(waitFor(() -> controller.quits == 1));
    }
}
