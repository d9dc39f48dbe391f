package jalvazo.advancephase.inputinterface;

public class InputInterfaceEntryChangeEvent {
    private String tag;
    private InputInterfaceBlock block;
    private InputInterfaceEntryChangeListener source;
    private InputInterface inputInterface;

    // the entry named tag of the block has changed
    public InputInterfaceEntryChangeEvent(String tag, InputInterfaceBlock block,
            InputInterfaceEntryChangeListener source, InputInterface inputInterface) {
        this.tag = tag;
        this.block = block;
        this.source = source;
        this.inputInterface = inputInterface;
    }

    public String getTag() {
        return this.tag;
    }

    public InputInterfaceBlock getBlock() {
        return this.block;
    }

    public InputInterfaceEntryChangeListener getSource() {
        return this.source;
    }

    public InputInterface getInputInterface() {
        return this.inputInterface;
    }
}
