/*
 * Exposes the Cell that an atoms viewer displays; AtomsViewer implements it.
 */
package jalvazo.atoms.viewer;

import jalvazo.atoms.model.Cell;

public interface AtomsViewerInterface {

    public Cell getCell();
}
