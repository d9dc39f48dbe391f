/*
 * Polls one directory for files whose names match any of the given regular expressions and tells
 * listeners which were created, modified or removed. The constructor takes a baseline of matching
 * files and their modification times. The first added listener starts a daemon java.util.Timer
 * running FileTimerTask every period milliseconds, and removing the last listener cancels it. Each
 * run compares current matches with the baseline, replaces the baseline and sends one
 * FileStateChangeEvent to every listener on the timer thread. A lock file in the directory, made
 * and removed through the static helpers, holds back events from the comparison step.
 */
package jalvazo.advancephase.inputinterface.filestate;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileStateObserver {
    private Logger logger = Logger.getLogger(FileStateObserver.class.getName());
    /**
     * The three-argument constructor sets this after init, which works because it is only read
     * when the timer is scheduled.
     */
    private long period = 20L;//ms
    private String dir;
    private String[] filters;
    /**
     * Baseline of matching files from the last poll, null when none matched; previousLastModified
     * holds their times at the same indices.
     */
    private File[] previousFiles;
    private long[] previousLastModified;
    private static String LOCK_FILE = "__LOCK__";

    /**
     * Returns false if dir is not a directory or creation throws, and true otherwise, including
     * when the lock file already existed.
     */
    public static boolean generateLockFile(File dir){
        if(!dir.isDirectory())
            return false;
        File lock = new File(dir.getAbsolutePath()
                + System.getProperty("file.separator")
                + LOCK_FILE);
        try{
            lock.createNewFile();
        }
        catch (IOException e){
            return false;
        }
        return true;
    }

    /**
     * Returns true whenever dir is a directory, without checking whether the delete succeeded.
     */
    public static boolean removeLockFile(File dir){
        if(!dir.isDirectory())
            return false;
        File lock = new File(dir.getAbsolutePath()
                + System.getProperty("file.separator")
                + LOCK_FILE);
        lock.delete();
        return true;
    }

    public FileStateObserver(String dir, String[] filters){
        this.dir = dir;
        this.filters = filters;
        init();
    }
    public FileStateObserver(String dir, String[] filters, long period){
        this(dir, filters);
        this.period = period;
    }

    /**
     * String.matches must match the whole name, and a file matching several filters is added once
     * per match. With no listing or no matches the baseline stays null.
     */
    private void init(){
        logger.debug("initializing FileStateObserver...");
        File[] list = new File(dir).listFiles();
        if(list == null || list.length == 0)
            return;
        Vector vec = new Vector();
        for(int i = 0; i < list.length; i++){
            for(int j = 0; j < filters.length; j++)
                if(list[i].getName().matches(filters[j]))
                    vec.addElement(list[i]);
        }

        if(vec.size() == 0)
            return;
        previousFiles = new File[vec.size()];
        vec.copyInto(previousFiles);
        updatePreviousLastModified();
    }

    /**
     * Snapshots each baseline file's modification time, or clears the snapshot for an empty
     * baseline, keeping both arrays aligned.
     */
    private void updatePreviousLastModified(){
        if(previousFiles == null || previousFiles.length == 0){
            previousLastModified = null;
            return;
        }
        previousLastModified = new long[previousFiles.length];
        for(int i = 0; i < previousFiles.length; i++)
            previousLastModified[i] = previousFiles[i].lastModified();
    }

    private Vector listeners = null;
    private Timer timer = null;
    /**
     * A timer is started whenever the list is null or empty, so adding after the last removal
     * restarts polling; the first run comes right away.
     */
    public void addFileStateListener(FileStateListener listener){
        if(listeners == null || listeners.isEmpty()){
            listeners = new Vector();
            listeners.addElement(listener);
            timer = new Timer(true);
            timer.schedule(new FileTimerTask(), 0, period);
        }
        else
            listeners.addElement(listener);
    }
    /**
     * A cancelled Timer cannot be reused; the next add creates a new one.
     */
    public void removeFileStateListener(FileStateListener listener){
        if(listeners == null){
            logger.debug("no listener to remove");
            return;
        }
        logger.debug("removing listener: " + listener);
        listeners.remove(listener);
        if(listeners.isEmpty())
            timer.cancel();
    }
    /**
     * compares the files matching the filters with the previous ones
     * and reports created, modified and removed files to the listeners.
     */
    class FileTimerTask extends TimerTask{
        public void run(){
            if(listeners == null || listeners.size() == 0){
                return;
            }

            File[] files = new File(dir).listFiles();
            if(files == null)
                return;

            Vector vec = new Vector();
            for(int j = 0; j < filters.length; j++){
                for(int i = 0; i < files.length; i++){
                    if(files[i].getName().matches(filters[j]))
                        vec.addElement(files[i]);
                }
            }

            File[] filesNow = new File[vec.size()];
            vec.copyInto(filesNow);
            /**
             * no files match the filters: the previous ones
             * are reported as removed
             */
            if(filesNow == null || filesNow.length == 0){
                if(previousFiles == null || previousFiles.length == 0){
                }
                else{
                    FileState[] state = new FileState[previousFiles.length];
                    for(int i = 0; i < state.length; i++)
                        state[i] = new FileState(previousFiles[i],
                                FileState.FILE_REMOVED);
                    FileStateChangeEvent ev = new FileStateChangeEvent(state);

                    for(int i = 0; i < listeners.size(); i++)
                        ((FileStateListener)listeners.get(i)).
                                fileStateChanged(ev);

                    previousFiles = null;
                    updatePreviousLastModified();
                }
                return;
            }
            /**
             *	no previous files: all current files were created
             */
            if(previousFiles == null || previousFiles.length == 0){
                if(filesNow == null || filesNow.length == 0)
                    return;
                FileState[] state = new FileState[filesNow.length];
                for(int i = 0; i < state.length; i++){
                    state[i] = new FileState(filesNow[i],
                            FileState.FILE_CREATED);
                }
                FileStateChangeEvent ev = new FileStateChangeEvent(state);
                for(int i = 0; i < listeners.size(); i++)
                    ((FileStateListener)listeners.get(i)).
                            fileStateChanged(ev);
                previousFiles = filesNow;
                updatePreviousLastModified();
                logger.debug("prev null, files were created");
                return;
            }

            /**
             * compare the current files with the previous ones
             * and check the modified date of each file
             */
            Vector modified = new Vector();
            Vector created = new Vector();

            // File.equals compares path names; a file counts as modified when its time differs
            // from the one snapshotted at its baseline index. Example: baseline {a.txt, b.txt},
            // now {b.txt touched, c.txt} gives modified b.txt, created c.txt, removed a.txt.
            for(int i = 0; i < filesNow.length; i++){
                boolean someEqual = false;
                for(int j = 0; j < previousFiles.length; j++){
                    if(filesNow[i].equals(previousFiles[j]) ){
                        if(filesNow[i].lastModified() != previousLastModified[j]){
                            modified.addElement(filesNow[i]);
                        }
                        someEqual = true;
                    }
                }
                if(someEqual == false){
                    created.addElement(filesNow[i]);
                }
            }

            Vector removed = new Vector();
            for(int i = 0; i < previousFiles.length; i++){
                boolean someEqual = false;
                for(int j = 0; j < filesNow.length; j++){
                    if(previousFiles[i].equals(filesNow[j]) ){
                        someEqual = true; //look just for single matches.
                        break;
                    }
                }
                if(someEqual == false){
                    removed.addElement(previousFiles[i]);
                }
            }

            // The baseline is replaced before the lock check, so changes seen while the lock file
            // exists are absorbed here and not reported on later runs.
            previousFiles = filesNow;
            updatePreviousLastModified();
            if( modified.size() != 0 
                    || created.size() != 0
                    || removed.size() != 0 ){
                /**
                 * now check if the lock file exists.  if so, do not
                 * relay the event.  if not, go ahead and send events
                 */
                File lfile = new File(dir + System.getProperty("file.separator") + LOCK_FILE);
                if(lfile.exists()){
                    return;
                }
                // Events list modified files first, then created, then removed.
                Vector fileStates = new Vector();
                for(int i = 0; i < modified.size(); i++)
                    fileStates.addElement(new FileState((File)modified.get(i),
                            FileState.FILE_MODIFIED));
                for(int i = 0; i < created.size(); i++)
                    fileStates.addElement(new FileState((File)created.get(i),
                            FileState.FILE_CREATED));
                for(int i = 0; i < removed.size(); i++)
                    fileStates.addElement(new FileState((File)removed.get(i),
                            FileState.FILE_REMOVED));
                if(fileStates.size() == 0){
                    return;
                }

                FileState[] states = new FileState[fileStates.size()];
                fileStates.copyInto(states);
                FileStateChangeEvent fe = new FileStateChangeEvent(states);
                for(int i = 0; i < listeners.size(); i++)
                    ((FileStateListener)listeners.elementAt(i)).
                            fileStateChanged(fe);
            }
            else
                logger.debug("no file has changed");
        }
    }
}
