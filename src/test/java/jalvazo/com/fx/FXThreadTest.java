/*
 * Both tests start the JavaFX toolkit through TestEnv.startFX before using the FX helpers.
 * FXThread runs its supplier on the FX application thread and hands the value back through
 * getResult. FXBufferedThread gathers the tasks posted with runLater within its waiting time and
 * runs only the last one.
 */
package jalvazo.com.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class FXThreadTest {

    @Test
    void resultComesFromFXThread() {
        TestEnv.startFX();
        FXThread<Boolean> thread = new FXThread<>(() -> Platform.isFxApplicationThread());
        assertTrue(thread.getResult());
    }

    @Test
    void bufferedTasksMergeIntoLastAndRunAgainLater() throws Exception {
        TestEnv.startFX();
        // The list is written from the FX thread and read from the test thread, so it has to be a
        // concurrent list.
        List<String> runs = new CopyOnWriteArrayList<>();
        // The three runLater calls arrive well within the 100 ms first sleeping time, so only "c"
        // runs, and it runs on the FX thread, giving "ctrue".
        FXBufferedThread thread = new FXBufferedThread(100L, true);
        thread.setFirstSleepingTime(100L);

        for (String name : new String[] { "a", "b", "c" }) {
            thread.runLater(() -> runs.add(name + Platform.isFxApplicationThread()));
        }
        // 600 ms lets the buffered run finish before "d" is posted; "d" then runs on its own, so a
        // task posted after a run is not lost.
        Thread.sleep(600L);
        thread.runLater(() -> runs.add("d"));
        Thread.sleep(600L);

        assertEquals(List.of("ctrue", "d"), runs);
    }
}
