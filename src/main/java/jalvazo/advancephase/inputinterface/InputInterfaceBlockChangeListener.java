/*
 * Callback invoked with an InputInterfaceBlockChangeEvent when a block changes.
 */
package jalvazo.advancephase.inputinterface;

public interface InputInterfaceBlockChangeListener {
    public void inputInterfaceBlockChanged(InputInterfaceBlockChangeEvent evt);
}
