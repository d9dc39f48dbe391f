/*
 * Menu entry that asks the explorer body to make a directory, passing along the clicked icon,
 * which may be null. Only explorer mode binds the action; the other listed modes disable the item,
 * and a null body throws at construction.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;

public class NLFXMakeDirectoryMenuItem extends NLFXMenuItem {

    public NLFXMakeDirectoryMenuItem(NLFXIcon icon, NLFXExplorerBody body) {
        super("Make directory");
        if (body == null) {
            throw new IllegalArgumentException("body is null.");
        }

        if (body.isExplorerMode()) {

            this.setOnAction(event -> body.makeDirectory(icon));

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
}
