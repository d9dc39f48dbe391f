package jalvazo.com.fx;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javafx.application.Platform;

// a task run on the JavaFX thread, waited for by the calling thread; its result is kept.
public class FXThread<T> {

    private Supplier<T> task;

    private boolean done;

    private T result;

    public FXThread(Supplier<T> task) {
        if (task == null) {
            throw new IllegalArgumentException("task is null.");
        }

        this.task = task;
        this.done = false;
        this.result = null;
    }

    public synchronized void runAndWait() {
        CountDownLatch latch = new CountDownLatch(1);
        Runnable runner = () -> {
            try {
                this.result = this.task.get();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        };

        if (Platform.isFxApplicationThread()) {
            runner.run();
        } else {
            Platform.runLater(runner);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.done = true;
    }

    // runs the task first if it has not run yet.
    public synchronized T getResult() {
        if (!this.done) {
            this.runAndWait();
        }
        return this.result;
    }
}
