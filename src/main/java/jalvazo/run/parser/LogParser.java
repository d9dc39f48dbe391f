/*
 * Base of the log readers that fill a project property. startParsing stops any earlier polling,
 * then starts a daemon thread that waits sleepTime ms, checks the parsing flag and calls parse on
 * the file. endParsing clears the flag, wakes the thread and waits for it to finish, then parses
 * one last time. The flag, the file and the thread are guarded by the object's monitor, while
 * parse runs outside it; subclasses supply parse.
 */
package jalvazo.run.parser;

import jalvazo.com.filoide.Filoide;

import java.io.IOException;

// reads a log file into a project property: again and again while the job runs, and once more at its end.
public abstract class LogParser<P> {

    protected P property;

    private long sleepTime;

    private Filoide filoide;

    private Thread thread;

    private boolean parsing;

    protected LogParser(P property, long sleepTime) {
        if (property == null) {
            throw new IllegalArgumentException("property is null.");
        }

        this.property = property;
        // At least 1 ms, because wait(0) would block until someone notifies.
        this.sleepTime = Math.max(1L, sleepTime);
        this.filoide = null;
        this.thread = null;
        this.parsing = false;
    }

    public abstract void parse(Filoide filoide) throws IOException;

    /**
     * Errors are printed and swallowed, so a bad read does not stop later polls.
     */
    private void parseIfFile() {
        try {
            if (this.filoide != null && this.filoide.isFile()) {
                this.parse(this.filoide);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // parses the file every period, in another thread, until endParsing.
    public void startParsing(Filoide filoide) {
        // An earlier polling thread is stopped first and its file parsed one last time.
        this.endParsing();

        synchronized (this) {
            this.filoide = filoide;
            this.parsing = true;
            this.thread = new Thread(() -> {
                while (true) {
                    synchronized (this) {
                        try {
                            // wait releases the monitor, so the notifyAll in endParsing wakes the
                            // thread early instead of after a full period.
                            this.wait(this.sleepTime);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // The flag is checked after waking, so no new parse starts once endParsing
                        // has cleared it.
                        if (!this.parsing) {
                            return;
                        }
                    }
                    // Parsing happens outside the monitor, so endParsing can take the lock and
                    // signal the thread even during a long parse.
                    this.parseIfFile();
                }
            });
        }

        this.thread.setDaemon(true);
        this.thread.start();
    }

    // stops the periodic parsing, and parses the file once more.
    public void endParsing() {
        Thread thread = null;
        synchronized (this) {
            // When parsing is not running, the call returns without a final parse, so a second
            // endParsing does nothing.
            if (!this.parsing) {
                return;
            }
            this.parsing = false;
            thread = this.thread;
            this.thread = null;
            this.notifyAll();
        }

        try {
            // The join is skipped on the polling thread itself, which would otherwise wait for
            // itself forever.
            if (thread != null && thread != Thread.currentThread()) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs after the thread has ended, so the last read never overlaps a poll and picks up
        // lines written since the last one.
        this.parseIfFile();
    }
}
