/*
 * Menu entry that opens a new file-view dialog for the given path on each click. A null or empty
 * path is rejected when the item is built.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.fileview.NLFXFileViewDialog;

public class NLFXOpenFileMenuItem extends NLFXMenuItem {

    public NLFXOpenFileMenuItem(String filePath) {
        super("Open file");

        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("filePath is empty.");
        }

        this.setOnAction(event -> {
            NLFXFileViewDialog fileDialog = new NLFXFileViewDialog(filePath);
            fileDialog.show();
        });
    }
}
