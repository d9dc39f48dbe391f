/*
 * Lets a test run a settings dialog without a user. run queues an edit task on the JavaFX thread
 * and then fires the menu item, so the task meets the dialog once it is showing. The task finds
 * the dialog's window and reads and changes its controls by fx:id through edit. If the task
 * throws, it keeps the throwable in failure and hides the window itself. After TestEnv.onFX
 * returns, run turns a kept failure into an AssertionError; otherwise the driver carries shown and
 * message back to the test.
 */
package jalvazo.app.setting;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.menu.NLFXTopMenu;

import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

/**
 * Test helper: fires an item of the top menu, records the values its dialog shows, edits fields (fx:id, text;
 * "true"/"false" for a check box) and presses OK. If OK is refused, the message is kept and the dialog cancelled.
 */
public final class DialogDriver {

    /**
     * Built on the first run and reused by every later run in this JVM.
     */
    private static Menu topMenu = null;

    public final Map<String, String> shown = new TreeMap<>();

    public String message = null;

    private Throwable failure = null;

    /**
     * Depth-first search through submenus that returns the first item whose id matches, or null;
     * id must not be null.
     */
    private static MenuItem find(Menu menu, String id) {
        for (MenuItem item : menu.getItems()) {
            MenuItem found = id.equals(item.getId()) ? item : item instanceof Menu ? find((Menu) item, id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static DialogDriver run(String menuItemId, String... edits) throws Exception {
        DialogDriver driver = new DialogDriver();
        TestEnv.onFX(() -> {
            if (topMenu == null) {
                topMenu = new NLFXTopMenu(new NLFXMainController()).getMenu();
            }
            // Queued before fire() so that it runs on a later turn of the FX thread, when the
            // item's dialog is showing; reduce keeps the last matching window in the list.
            Platform.runLater(() -> {
                Window window = Window.getWindows().stream().filter(
                        shown -> shown.isShowing() && shown.getScene().getRoot() instanceof DialogPane).reduce((a, b) -> b).get();
                try {
                    driver.edit((DialogPane) window.getScene().getRoot(), edits);
                } catch (Throwable t) {
                    driver.failure = t;
                    window.hide();
                }
            });
            find(topMenu, menuItemId).fire();
            return null;
        });
        if (driver.failure != null) {
            throw new AssertionError(driver.failure);
        }
        return driver;
    }

    private void edit(DialogPane pane, String... edits) {
        for (Node node : pane.lookupAll("*")) {
            if (node.getId() != null && node instanceof TextInputControl) {
                this.shown.put(node.getId(), ((TextInputControl) node).getText());
            } else if (node.getId() != null && node instanceof CheckBox) {
                this.shown.put(node.getId(), String.valueOf(((CheckBox) node).isSelected()));
            }
        }
        // Edits come as id/value pairs, and a trailing odd entry is ignored: three entries apply
        // only the first pair. Any node that is not a CheckBox is treated as a text input, and
        // parseBoolean gives false for anything but "true".
        for (int i = 0; i + 1 < edits.length; i += 2) {
            Node node = pane.lookup("#" + edits[i]);
            if (node instanceof CheckBox) {
                ((CheckBox) node).setSelected(Boolean.parseBoolean(edits[i + 1]));
            } else {
                ((TextInputControl) node).setText(edits[i + 1]);
            }
        }
        // The window is taken before OK because an accepted OK hides it; isShowing then tells an
        // accepted OK from a refused one.
        Window window = pane.getScene().getWindow();
        ((Button) pane.lookupButton(ButtonType.OK)).fire();
        if (window.isShowing()) {
            this.message = pane.getHeaderText();
            ((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
        }
    }
}
