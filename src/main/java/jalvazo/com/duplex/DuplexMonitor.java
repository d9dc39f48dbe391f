package jalvazo.com.duplex;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

/**
 * Tells whether another copy of the program already runs on this machine:
 * the first copy holds a lock on a file in the system folder until it ends.
 */
public final class DuplexMonitor {

    private static final String LOCK_FILE_NAME = ".nanolabo.lock";

    private static DuplexMonitor instance = null;

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new DuplexMonitor();
        }
    }

    public static DuplexMonitor getInstance() {
        initialize();
        return instance;
    }

    private FileChannel channel;

    private FileLock lock;

    private DuplexMonitor() {
        this.channel = null;
        this.lock = null;

        String systemPath = Environments.getSystemPath();
        if (systemPath == null) {
            return;
        }

        try {
            this.channel = FileChannel.open(new File(systemPath, LOCK_FILE_NAME).toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            this.lock = this.channel.tryLock();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the lock is held by another process
    public boolean mayDuplex() {
        return this.channel != null && this.lock == null;
    }
}
