/*
 * Redirects standard output and error into timestamped text files in the system path unless
 * debugging is enabled, keeping a bounded number of files per stream. setLogFiles first prunes old
 * logs of each kind with clearLogFiles, then opens the new pair and swaps System.out and
 * System.err. It also registers a callback that closes both streams when Life reports the
 * application dead.
 */
package jalvazo.app;

import jalvazo.app.debug.NLFXDebugFactory;
import jalvazo.com.env.Environments;
import jalvazo.com.life.Life;

import java.io.File;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;

public final class InitUtilLogFiles {

    /**
     * Pruning leaves MAX_LOG_FILES - 1 old files, so the file created next brings the count back
     * to this limit.
     */
    private static final int MAX_LOG_FILES = 4;

    private static final String OUT_LOG_NAME = "_logOut.";

    private static final String ERR_LOG_NAME = "_logErr.";

    private InitUtilLogFiles() {
    }

    private static void clearLogFiles(String logName) {
        String path = Environments.getSystemPath();
        if (path == null || path.isEmpty()) {
            return;
        }

        File directory = new File(path);

        try {
            // Matching is by prefix, so output logs and error logs are counted and pruned
            // separately.
            File[] files = directory.listFiles((dir, name) -> {
                if (name != null && name.startsWith(logName)) {
                    return true;
                } else {
                    return false;
                }
            });

            if (files == null || files.length < 0) {
                return;
            }

            // Sorts oldest first by modification time, with null entries counted as time 0, so the
            // deletion loop removes the oldest files.
            Arrays.sort(files, (file1, file2) -> {
                long timeStamp1 = file1 == null ? 0L : file1.lastModified();
                long timeStamp2 = file2 == null ? 0L : file2.lastModified();

                return Long.compare(timeStamp1, timeStamp2);
            });

            // With 6 matching files the bound is 6 - 4 + 1 = 3, deleting the three oldest; with 3
            // or fewer files the bound is zero or negative and nothing is deleted.
            for (int i = 0; i < files.length - MAX_LOG_FILES + 1; i++) {
                File file = files[i];
                if (file != null) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static void setLogFiles() {
        if (Environments.isDebug()) {
            return;
        }

        // When a debug dialog or pane is requested, no redirection happens; the debug factory
        // instance is created instead.
        if (Environments.getDebug().isDebugDialog() || Environments.getDebug().isDebugPane()) {
            NLFXDebugFactory.getInstance();
            return;
        }

        clearLogFiles(OUT_LOG_NAME);
        clearLogFiles(ERR_LOG_NAME);

        String systemPath = Environments.getSystemPath();
        if (systemPath == null || systemPath.isEmpty()) {
            return;
        }

        long timeStamp = 0L;

        try {
            // Milliseconds since the epoch for the current local time; if this fails the value
            // stays 0 and the files are named _logOut.0.txt and _logErr.0.txt.
            timeStamp = Timestamp.valueOf(LocalDateTime.now()).getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PrintStream outStream = null;
        PrintStream errStream = null;

        try {
            File outFile = new File(systemPath, OUT_LOG_NAME + timeStamp + ".txt");
            outStream = new PrintStream(outFile);
        } catch (Exception ex) {
        }

        try {
            File errFile = new File(systemPath, ERR_LOG_NAME + timeStamp + ".txt");
            errStream = new PrintStream(errFile);
        } catch (Exception ex) {
        }

        // Each stream is swapped only if its file opened, so a failure leaves that stream writing
        // where it did before.
        if (outStream != null) {
            try {
                System.setOut(outStream);
            } catch (Exception ex) {
            }
        }

        if (errStream != null) {
            try {
                System.setErr(errStream);
            } catch (Exception ex) {
            }
        }

        // Effectively final copies, which the lambda below requires.
        PrintStream outStream_ = outStream;
        PrintStream errStream_ = errStream;

        Life.getInstance().addOnDead(() -> {
            if (outStream_ != null) {
                outStream_.close();
            }

            if (errStream_ != null) {
                errStream_.close();
            }
        });
    }
}
