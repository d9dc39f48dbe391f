package jalvazo.advancephase.inputinterface;

// the type the entry change listeners take; nothing makes one in this program
public class InputInterfaceEntryChangeEvent {
}
