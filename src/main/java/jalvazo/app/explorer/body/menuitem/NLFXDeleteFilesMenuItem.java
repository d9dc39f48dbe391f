/*
 * Provides the "Delete files" menu entry and a static deleteFiles shortcut that builds an item
 * with no clicked icon and fires its handler directly. Deletion is bound only in explorer and
 * recently-used modes; machines, calculating, searched and web modes disable the item.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class NLFXDeleteFilesMenuItem extends NLFXMenuItem {

    public static void deleteFiles(NLFXExplorerBody body) {
        if (body == null) {
            return;
        }

        // With a null icon, only a non-empty picked selection leads to a deletion.
        NLFXMenuItem menuItem = new NLFXDeleteFilesMenuItem(null, body);
        if (menuItem.isDisable()) {
            return;
        }

        EventHandler<ActionEvent> handler = menuItem.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    public NLFXDeleteFilesMenuItem(NLFXIcon icon, NLFXExplorerBody body) {
        super("Delete files");
        if (body == null) {
            throw new IllegalArgumentException("body is null.");
        }

        if (body.isExplorerMode()) {

            this.setOnAction(event -> this.deleteIcons(body, icon));

        } else if (body.isRecentlyUsedMode()) {

            this.setOnAction(event -> this.deleteIcons(body, icon));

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
     * A non-empty picked selection wins over the clicked icon; the clicked icon is deleted only
     * when nothing is picked.
     */
    private void deleteIcons(NLFXExplorerBody body, NLFXIcon icon) {
        if (body == null) {
            return;
        }

        NLFXIcon[] icons = body.getPickedIcons();
        if (icons != null && icons.length > 0) {
            body.deleteIcons(icons);
            return;
        }

        if (icon != null) {
            body.deleteIcons(icon);
        }
    }
}
