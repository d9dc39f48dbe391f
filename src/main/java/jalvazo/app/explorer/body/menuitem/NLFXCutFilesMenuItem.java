/*
 * Provides the "Cut files" menu entry and a static cutFiles shortcut that fires the same handler
 * without showing a menu. Only explorer mode binds a cut action; every other listed mode disables
 * the item. If no mode test holds, the item is left enabled with no handler, which cutFiles treats
 * as a no-op.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class NLFXCutFilesMenuItem extends NLFXMenuItem {

    public static void cutFiles(NLFXExplorerBody body) {
        if (body == null) {
            return;
        }

        // The clicked icon is null here, so cutting relies entirely on the body's picked icons.
        NLFXMenuItem menuItem = new NLFXCutFilesMenuItem(null, body);
        if (menuItem.isDisable()) {
            return;
        }

        EventHandler<ActionEvent> handler = menuItem.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    public NLFXCutFilesMenuItem(NLFXIcon icon, NLFXExplorerBody body) {
        super("Cut files");
        if (body == null) {
            throw new IllegalArgumentException("body is null.");
        }

        if (body.isExplorerMode()) {

            this.setOnAction(event -> this.cutIcons(body, icon));

        } else if (body.isRecentlyUsedMode()) {

            this.setDisable(true);

        } else if (body.isMachinesMode()) {

            this.setDisable(true);

        } else if (body.isCalculatingMode()) {

            this.setDisable(true);

        } else if (body.isSearchedMode()) {

            this.setDisable(true);

        } else if (body.isWebMode()) {

            this.setDisable(true);

        }
    }

    /**
     * Cuts all picked icons when any exist, and otherwise only the clicked icon. When called from
     * cutFiles with nothing picked, nothing is cut.
     */
    private void cutIcons(NLFXExplorerBody body, NLFXIcon icon) {
        if (body == null) {
            return;
        }

        NLFXIcon[] icons = body.getPickedIcons();
        if (icons != null && icons.length > 0) {
            body.cutIcons(icons);
            return;
        }

        if (icon != null) {
            body.cutIcons(icon);
        }
    }
}
