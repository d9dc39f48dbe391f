/*
 * Throttles work sent to the JavaFX thread. runLater only stores the newest task, replacing any
 * pending one, and starts a worker thread when none is running. The worker waits once at the
 * start, then repeatedly takes the stored task, runs it on the JavaFX thread, blocks until it
 * finishes and sleeps sleepTime; it exits when no task is stored. Taking the task and clearing the
 * thread happen under the same lock as runLater, so a task stored at that moment is either seen by
 * the worker or starts a new one.
 */
package jalvazo.com.fx;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

// runs tasks on the JavaFX thread at most once per sleepTime; tasks asked for meanwhile are merged into the last one.
public class FXBufferedThread {

    private long sleepTime;

    private boolean daemon;

    private boolean firstSleeping;

    private long firstSleepingTime;

    private Runnable task;

    private Thread thread;

    public FXBufferedThread(long sleepTime, boolean daemon) {
        this.sleepTime = Math.max(0L, sleepTime);
        this.daemon = daemon;
        this.firstSleeping = true;
        this.firstSleepingTime = this.sleepTime;
        this.task = null;
        this.thread = null;
    }

    // whether a task waits before it runs when none ran recently.
    public synchronized void setFirstSleeping(boolean firstSleeping) {
        this.firstSleeping = firstSleeping;
    }

    public synchronized void setFirstSleepingTime(long firstSleepingTime) {
        this.firstSleepingTime = Math.max(0L, firstSleepingTime);
    }

    public synchronized void runLater(Runnable task) {
        if (task == null) {
            return;
        }

        this.task = task;
        if (this.thread == null) {
            this.thread = new Thread(() -> this.runTasks());
            this.thread.setDaemon(this.daemon);
            this.thread.start();
        }
    }

    private void runTasks() {
        long firstTime;
        synchronized (this) {
            firstTime = this.firstSleeping ? this.firstSleepingTime : 0L;
        }
        // e.g. with 100 ms, tasks A, B and C sent within 30 ms of each other lead to only C
        // running, 100 ms after A.
        sleep(firstTime);

        while (true) {
            Runnable currentTask;
            synchronized (this) {
                currentTask = this.task;
                this.task = null;
                if (currentTask == null) {
                    this.thread = null;
                    return;
                }
            }

            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    currentTask.run();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    latch.countDown();
                }
            });

            try {
                // waiting here keeps a slow task from overlapping the next one; an interrupt is
                // printed and the loop goes on.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sleep(this.sleepTime);
        }
    }

    private static void sleep(long time) {
        if (time <= 0L) {
            return;
        }
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
