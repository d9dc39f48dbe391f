package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

// the program as its own process, on a display of its own (xvfb-run), with a second process pressing its keys
class NLFXMainProcessTest {

    // the program's main class (JavaFX on the class path needs one that is no Application), or the key presser
    public static void main(String[] args) throws Exception {
        // the key presser is started with --press and then "quit" or any other word.
        if (args.length > 0 && "--press".equals(args[0])) {
            press("quit".equals(args[1]));
        } else {
            NLFXMain.main(args);
        }
    }

    // the alerts (licence, missing NanoLabo Tool) wait for a person: Escape closes each of them;
    // to quit, a click gives the main window the keys (no window manager) and Ctrl+Q follows
    private static void press(boolean quit) throws Exception {
        Robot robot = new Robot();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // runs until the shell script kills it when the program ends.
        while (true) {
            Thread.sleep(1000);
            type(robot, KeyEvent.VK_ESCAPE);
            if (quit) {
                robot.mouseMove(screen.width / 2, screen.height / 2);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                Thread.sleep(300);
                type(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_Q);
            }
        }
    }

    private File home;

    /**
     * home is a fresh temporary folder; the properties file sets license_lazy_time before the
     * program starts.
     */
    private Process start(int lazyTime, String pressing) throws Exception {
        this.home = Files.createTempDirectory("nanolabo-process").toFile();
        Path systemDir = Files.createDirectories(this.home.toPath().resolve("NanoLaboProjects/.system"));
        Files.writeString(systemDir.resolve("nanolabo.properties"), "license_lazy_time=" + lazyTime + "\n");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String main = NLFXMainProcessTest.class.getName();
        // $0 is java, $1 the home, $2 the class path, $3 this class, $4 the pressing word; only
        // the program gets the home, and the shell exits with its code after killing the presser.
        String script = "\"$0\" -Duser.home=\"$1\" -cp \"$2\" $3 & P=$!; \"$0\" -cp \"$2\" $3 --press $4 & K=$!; "
                + "wait $P; C=$?; kill $K; exit $C";
        // -a makes xvfb-run pick a free display; all output goes to console.txt in the home.
        return new ProcessBuilder("xvfb-run", "-a", "sh", "-c", script, java, this.home.getPath(),
                System.getProperty("java.class.path"), main, pressing).directory(this.home).redirectErrorStream(true)
                .redirectOutput(new File(this.home, "console.txt")).start();
    }

    // System.out goes to the log files of the system folder
    private String log() throws Exception {
        try (Stream<Path> files = Files.list(this.home.toPath().resolve("NanoLaboProjects/.system"))) {
            return files.filter(file -> file.getFileName().toString().startsWith("_logOut.")).map(file -> {
                try {
                    return Files.readString(file, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining());
        }
    }

    private static void type(Robot robot, int... keys) {
        for (int key : keys) {
            robot.keyPress(key);
        }
        // released in reverse order, so Ctrl is still down when Q comes up.
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
    }

    @Test
    void programStartsThenLicenceRefusalEndsIt() throws Exception {
        // with the short lazy time, the refusal must come and end the program with code 1 within
        // the minute.
        Process process = this.start(2000, "licence");
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // a process still running after the wait is killed, so none outlives the test.
        process.destroyForcibly();
        assertTrue(ended, "the program didn't end by itself");
        assertEquals(1, process.exitValue());
        String log = this.log();
        assertTrue(log.contains(">>> Start NanoLabo") && log.contains("Please buy license"), log);
    }

    @Test
    void quitShortcutEndsTheProgram() throws Exception {
        // the long lazy time keeps the refusal away until Ctrl+Q has ended the program with code
        // 0.
        Process process = this.start(30000, "quit");
        boolean ended = process.waitFor(25, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended, "the program didn't quit");
        assertEquals(0, process.exitValue());
        assertFalse(this.log().contains("Please buy license"));
    }
}
