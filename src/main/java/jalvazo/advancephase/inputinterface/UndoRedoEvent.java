package jalvazo.advancephase.inputinterface;

// the type the undo/redo listeners take; nothing makes one in this program
public class UndoRedoEvent {
}
