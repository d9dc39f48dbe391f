/*
 * Menu entry that, on action, wraps the cell in a new AtomsToJupyter and uploads it under the
 * given name. A null cell is rejected when the item is built.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsToJupyter;

public class NLFXJupyterLabMenuItem extends NLFXMenuItem {

    public NLFXJupyterLabMenuItem(Cell cell, String name) {
        super("-> Jupyter Lab");

        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.setOnAction(event -> {
            AtomsToJupyter atomsToJupyter = new AtomsToJupyter(cell);
            atomsToJupyter.uploadToJupyter(name);
        });
    }
}
