/*
 * Callback for entry changes, plus notifications before and after the input interface initializes.
 */
package jalvazo.advancephase.inputinterface;

public interface InputInterfaceEntryChangeListener {
    public void inputInterfaceEntryChanged(InputInterfaceEntryChangeEvent evt);
    public void inputInterfaceInitializing();
    public void inputInterfaceInitialized();
}
