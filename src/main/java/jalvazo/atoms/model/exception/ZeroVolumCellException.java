/*
 * Signals that a lattice was rejected for a near-zero volume; it carries a fixed message.
 */
package jalvazo.atoms.model.exception;

public class ZeroVolumCellException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZeroVolumCellException() {
        super("volume of cell is zero.");
    }
}
