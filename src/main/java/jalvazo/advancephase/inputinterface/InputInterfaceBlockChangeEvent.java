/*
 * Value holder passed to InputInterfaceBlockChangeListener, bundling a tag string, the changed
 * InputInterfaceBlock, the listener that raised the change and the InputInterface involved; all
 * four are set in the constructor and only read through getters.
 */
package jalvazo.advancephase.inputinterface;

import org.apache.log4j.Logger;

public class InputInterfaceBlockChangeEvent {
    private Logger logger = Logger.getLogger(InputInterfaceBlockChangeEvent.class.getName());
    private String tag;
    private InputInterfaceBlock block;
    private InputInterfaceBlockChangeListener source;
    private InputInterface inputInterface;

    public InputInterfaceBlockChangeEvent(String tag, InputInterfaceBlock block,
	    InputInterfaceBlockChangeListener source, InputInterface inputInterface) {
	this.tag = tag;
	this.block = block;
	this.source = source;
	this.inputInterface = inputInterface;
    }

    public String getTag() {
	return tag;
    }

    public InputInterfaceBlockChangeListener getSource() {
	return source;
    }

    public InputInterfaceBlock getBlock() {
	return block;
    }

    public InputInterface getInputInterface() {
	return inputInterface;
    }
}
