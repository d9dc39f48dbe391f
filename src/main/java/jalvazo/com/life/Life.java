/*
 * Keeps one process-wide flag and a task list: a JVM shutdown hook clears the flag and runs the
 * tasks in the order they were added, one failure not stopping the rest.
 */
package jalvazo.com.life;

import java.util.ArrayList;
import java.util.List;

// the life of this program: it dies when the JVM shuts down, then the tasks given by addOnDead run.
public final class Life {

    private static Life instance = null;

    public static synchronized Life getInstance() {
        if (instance == null) {
            instance = new Life();
        }
        return instance;
    }

    private boolean alive;

    private List<Runnable> onDeads;

    private Life() {
        this.alive = true;
        this.onDeads = new ArrayList<>();
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> this.die()));
        } catch (IllegalStateException e) {
            // tasks added afterwards then run at once in addOnDead.
            this.alive = false; // created while the JVM shuts down
        }
    }

    public synchronized boolean isAlive() {
        return this.alive;
    }

    public void addOnDead(Runnable onDead) {
        if (onDead == null) {
            return;
        }
        synchronized (this) {
            if (this.alive) {
                this.onDeads.add(onDead);
                return;
            }
        }
        // once the program is dead, the task runs here, outside the lock, on the caller's thread.
        onDead.run();
    }

    private void die() {
        List<Runnable> tasks;
        // copying and clearing under the lock, then running outside it, lets a task call addOnDead
        // or isAlive without blocking.
        synchronized (this) {
            this.alive = false;
            tasks = new ArrayList<>(this.onDeads);
            this.onDeads.clear();
        }
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
