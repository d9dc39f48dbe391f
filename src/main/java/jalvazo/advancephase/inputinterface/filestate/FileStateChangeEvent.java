/*
 * Carries the FileState values found by one poll to FileStateListener callbacks. The single-file
 * constructor wraps its argument in a one-element array, and toString ends every state's line with
 * the platform line separator.
 */
package jalvazo.advancephase.inputinterface.filestate;

import java.util.EventListener;

import org.apache.log4j.Logger;

public class FileStateChangeEvent implements EventListener{
    private Logger logger = Logger.getLogger(FileStateChangeEvent.class.getName());
    private FileState[] files;

    public FileStateChangeEvent(FileState file){
        files = new FileState[]{file};
    }
    public FileStateChangeEvent(FileState[] files){
        this.files = files;
    }

    public FileState[] getFileStates(){
        return files;
    }

    public String toString(){
        String ret = "";
        for(int i = 0; i < files.length; i++)
            ret += files[i].toString() 
                + System.getProperty("line.separator");
        return ret;
    }
}
