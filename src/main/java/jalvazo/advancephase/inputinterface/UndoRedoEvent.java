package jalvazo.advancephase.inputinterface;

public class UndoRedoEvent {
    private InputInterface inputInterface;
    private boolean undoable;
    private boolean redoable;

    // what can be undone and redone now
    public UndoRedoEvent(InputInterface inputInterface, boolean undoable, boolean redoable) {
        this.inputInterface = inputInterface;
        this.undoable = undoable;
        this.redoable = redoable;
    }

    public InputInterface getInputInterface() {
        return this.inputInterface;
    }

    public boolean canUndo() {
        return this.undoable;
    }

    public boolean canRedo() {
        return this.redoable;
    }
}
