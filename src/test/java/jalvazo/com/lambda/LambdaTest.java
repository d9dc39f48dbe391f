/*
 * Lambda is a singleton, so settings made in one test would carry into the next. The AfterEach
 * therefore resets all three settings to null. The tests check how the post-job command is run and
 * reported, and that activation needs both commands and a queue list that is not blank.
 */
package jalvazo.com.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LambdaTest {

    @AfterEach
    void clear() {
        // This runs after every test, so each test starts with the shared instance cleared.
        Lambda.getInstance().setPostJobCommand(null);
        Lambda.getInstance().setDownloadCommand(null);
        // The cast selects the String overload of setQueues.
        Lambda.getInstance().setQueues((String) null);
    }

    @Test
    void runsPostJobCommandInFolder() throws Exception {
        TestEnv.home();
        File dir = Files.createTempDirectory("lambda").toFile();
        File script = new File(dir, "post.sh");
        // The script prints its first argument and its working folder, then exits with its second
        // argument, so each call controls the exit status.
        Files.writeString(script.toPath(), "#!/bin/sh\necho job $1 in $(pwd)\nexit $2\n");
        script.setExecutable(true);

        Lambda.getInstance().setPostJobCommand(script.getPath());
        // The output lands in post.sh.out, the script name plus ".out", inside the folder passed
        // in; exit status 0 gives true.
        assertTrue(Lambda.getInstance().execPostJobCommand(dir, "j1", "0"));
        assertEquals("job j1 in " + dir.getCanonicalPath(), Files.readString(new File(dir, "post.sh.out").toPath()).trim());
        // Exit status 3 gives false.
        assertFalse(Lambda.getInstance().execPostJobCommand(dir, "j1", "3"));
        // A folder that does not exist gives false rather than an exception.
        assertFalse(Lambda.getInstance().execPostJobCommand(new File(dir, "none"), "j1", "0"));
    }

    @Test
    void activatedOnlyWithCommandsAndQueue() {
        TestEnv.home();
        Lambda lambda = Lambda.getInstance();
        lambda.setPostJobCommand("post");
        // "q1, q2" yields two queues; with no download command set, Lambda is still not activated.
        lambda.setQueues("q1, q2");
        assertFalse(lambda.isActivated());
        lambda.setDownloadCommand("down");
        assertTrue(lambda.isActivated());
        assertEquals(2, lambda.getQueues().length);
        // A blank queue string leaves no queue, which deactivates Lambda even though both commands
        // are set.
        lambda.setQueues(" ");
        assertFalse(lambda.isActivated());
    }
}
