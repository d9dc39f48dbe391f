/*
 * Callback fired after the outgoing mode's layout is saved, given the next mode.
 */
package jalvazo.app.grand;

@FunctionalInterface
public interface GrandAppModeStored<M extends GrandAppMode> {

    void onAppModeStored(M nextAppMode);

} // end GrandAppModeStored
