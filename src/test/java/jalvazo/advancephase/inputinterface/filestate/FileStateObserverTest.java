package jalvazo.advancephase.inputinterface.filestate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FileStateObserverTest {

    private static String next(BlockingQueue<String> events) throws InterruptedException {
        // null after five seconds, so a missing event fails the assert instead of hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void reportsCreatedModifiedRemovedFiles() throws Exception {
        File dir = Files.createTempDirectory("observer").toFile();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        FileStateObserver observer = new FileStateObserver(dir.getPath(), new String[] { ".*\\.dat" });
        observer.addFileStateListener(ev -> {
            for (FileState state : ev.getFileStates()) {
                events.add(state.getFile().getName() + " " + state.getFileState());
            }
        });

        File file = new File(dir, "a.dat");
        Files.writeString(file.toPath(), "1");
        // b.txt doesn't match the pattern, so the next event must still be about a.dat.
        Files.writeString(new File(dir, "b.txt").toPath(), "1");
        assertEquals("a.dat " + FileState.FILE_CREATED, next(events));
        // a ten-second change of modification time, with no write, counts as a modification.
        file.setLastModified(file.lastModified() - 10000);
        assertEquals("a.dat " + FileState.FILE_MODIFIED, next(events));
        file.delete();
        assertEquals("a.dat " + FileState.FILE_REMOVED, next(events));

        // nothing is relayed while the lock file is there
        Files.writeString(new File(dir, "c.dat").toPath(), "1");
        assertEquals("c.dat " + FileState.FILE_CREATED, next(events));
        FileStateObserver.generateLockFile(dir);
        Files.writeString(new File(dir, "d.dat").toPath(), "1");
        // half a second of silence stands for no event at all.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
