/*
 * Shared base for the explorer menu entries; it only passes the label to MenuItem.
 */
package jalvazo.app.explorer.body.menuitem;

import javafx.scene.control.MenuItem;

public class NLFXMenuItem extends MenuItem {

    public NLFXMenuItem(String text) {
        super(text);
    }
}
