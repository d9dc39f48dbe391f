/*
 * Callback receiving each batch of file changes found by a poll.
 */
package jalvazo.advancephase.inputinterface.filestate;

public interface FileStateListener {
    public void fileStateChanged(FileStateChangeEvent ev);
}
