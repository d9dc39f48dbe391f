/*
 * Callback fired once a mode's saved layout is reapplied, given the previous mode.
 */
package jalvazo.app.grand;

@FunctionalInterface
public interface GrandAppModeRestored<M extends GrandAppMode> {

    void onAppModeRestored(M prevAppMode);

} // end GrandAppModeRestored
