/*
 * Provides the "Copy files" menu entry for the explorer body, plus a static shortcut that runs the
 * same action without showing a menu. The constructor uses the body's mode to decide whether the
 * item copies or is disabled. copyFiles builds a throwaway item with no clicked icon and fires its
 * handler directly, so both paths follow one mode rule.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class NLFXCopyFilesMenuItem extends NLFXMenuItem {

    public static void copyFiles(NLFXExplorerBody body) {
        if (body == null) {
            return;
        }

        // A null icon means only the picked icons can be copied; if nothing is picked, the action
        // ends without copying.
        NLFXMenuItem menuItem = new NLFXCopyFilesMenuItem(null, body);
        if (menuItem.isDisable()) {
            return;
        }

        EventHandler<ActionEvent> handler = menuItem.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    public NLFXCopyFilesMenuItem(NLFXIcon icon, NLFXExplorerBody body) {
        super("Copy files");
        if (body == null) {
            throw new IllegalArgumentException("body is null.");
        }

        // Copy is bound in explorer, recently-used, calculating and searched modes. If no mode
        // test holds, the item stays enabled but has no handler, and copyFiles then does nothing.
        if (body.isExplorerMode()) {

            this.setOnAction(event -> this.copyIcons(body, icon));

        } else if (body.isRecentlyUsedMode()) {

            this.setOnAction(event -> this.copyIcons(body, icon));

        } else if (body.isMachinesMode()) {

            this.setDisable(true);

        } else if (body.isCalculatingMode()) {

            this.setOnAction(event -> this.copyIcons(body, icon));

        } else if (body.isSearchedMode()) {

            this.setOnAction(event -> this.copyIcons(body, icon));

        } else if (body.isWebMode()) {

            this.setDisable(true);

        }
    }

    /**
     * Picked icons take precedence: a non-empty selection is copied as a whole, and the clicked
     * icon is used only when nothing is picked.
     */
    private void copyIcons(NLFXExplorerBody body, NLFXIcon icon) {
        if (body == null) {
            return;
        }

        NLFXIcon[] icons = body.getPickedIcons();
        if (icons != null && icons.length > 0) {
            body.copyIcons(icons);
            return;
        }

        if (icon != null) {
            body.copyIcons(icon);
        }
    }
}
