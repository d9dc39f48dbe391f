package jalvazo.app.grand;

/**
 * Modes are used as keys of the per-mode tool map in the controller base.
 */
public interface GrandAppMode {
    // This is a base interface for the application modes of grand projects.

} // end GrandAppMode
