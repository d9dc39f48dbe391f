/*
 * Menu entry that opens the Materials Project page for a non-empty id, either in the external
 * browser or in the app's web view through the main controller.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.NLFXMainController;
import jalvazo.com.matdb.MaterialsProjectUtil;
import jalvazo.matfinder.MaterialsFinder;

public class NLFXMaterialsProjectMenuItem extends NLFXMenuItem {

    public NLFXMaterialsProjectMenuItem(String id, NLFXMainController mainController) {
        super("-> Materials Project");

        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id is empty.");
        }

        // The browser setting is read on each click. If it is off and the controller is null, the
        // click does nothing.
        this.setOnAction(event -> {
            if (MaterialsFinder.isExternalBrowser()) {
                MaterialsProjectUtil.browse(id);
            } else if (mainController != null) {
                mainController.showWebPage(MaterialsProjectUtil.getURL(id));
            }
        });
    }
}
