/*
 * Callback told through an UndoRedoEvent when undo or redo state changes.
 */
package jalvazo.advancephase.inputinterface;

public interface UndoRedoListener {
    public void undoRedoStateChanged(UndoRedoEvent undoRedoEvent);
}
