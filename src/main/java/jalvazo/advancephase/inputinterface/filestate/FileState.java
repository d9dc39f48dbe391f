/*
 * Pairs a File with one of four change codes, as built by FileStateObserver. Two states are equal
 * when their files are equal, whatever their codes. toString prints the absolute path followed by
 * a label for created, removed or modified, while FILE_NO_CHANGE, the default of the one-argument
 * constructor, adds no label.
 */
package jalvazo.advancephase.inputinterface.filestate;

import java.io.File;

import org.apache.log4j.Logger;

public class FileState {
    /**
     * Change codes; plain static ints, not final.
     */
    public static int FILE_NO_CHANGE = 0;
    public static int FILE_CREATED = 1;
    public static int FILE_REMOVED = 2;
    public static int FILE_MODIFIED = 3;

    private Logger logger = Logger.getLogger(FileState.class.getName());
    private int fileState = FileState.FILE_NO_CHANGE;
    private File file;


    public FileState(File file){
        this.file = file;
    }
    public FileState(File file, int fileState){
        this.file = file;
        this.fileState = fileState;
    }

    public int getFileState(){
        return fileState;
    }

    public File getFile(){
        return file;
    }

    /**
     * Read live from the file system, so the value can differ from the time the observer
     * snapshotted.
     */
    public long lastModified(){
        return file.lastModified();
    }

    public boolean equals(Object obj){
        if(!(obj instanceof FileState))
            return false;
        FileState state = (FileState)obj;
        if(state.getFile().equals(file))
            return true;
        else
            return false;
    }

    public String toString(){
        String ret = "file : " + file.getAbsolutePath();
        if(fileState == FileState.FILE_REMOVED)
            ret += " state: removed";
        if(fileState == FileState.FILE_CREATED)
            ret += " state: created";
        if(fileState == FileState.FILE_MODIFIED)
            ret += " state: modified";
        return ret;
    }
}
