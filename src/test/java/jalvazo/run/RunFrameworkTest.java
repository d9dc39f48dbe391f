/*
 * Tests the run helpers. JobDriver runs a command in a set folder with added environment and
 * reports exit codes and start failures; splitCommand splits command lines; LogParser parses while
 * a job runs and once more at its end.
 */
package jalvazo.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.run.job.JobDriver;
import jalvazo.run.parser.LogParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RunFrameworkTest {

    @Test
    public void jobDriverRunsInItsFolderAndTellsFailures() throws Exception {
        File dir = Files.createTempDirectory("job").toFile();
        File log = new File(dir, "log");
        File err = new File(dir, "err");

        // One script covers output, errors, environment and exit status: it prints its folder and
        // $GREETING, writes bad to stderr and exits with $CODE.
        JobDriver job = JobDriver.getInstance("sh", "-c", "pwd; echo $GREETING; echo bad >&2; exit $CODE");
        job.setDirectory(dir);
        job.setLogFile(log);
        job.setErrFile(err);
        job.addEnvironment("GREETING", "hello");
        job.addEnvironment("CODE", "0");
        assertTrue(job.run());
        // pwd's line is compared with the canonical folder path, which resolves any symbolic links
        // in the temporary folder.
        assertEquals(dir.getCanonicalPath() + "\nhello\n", Files.readString(log.toPath()));
        assertEquals("bad\n", Files.readString(err.toPath()));

        // Adding CODE again gives the next run exit status 3 instead of 0.
        job.addEnvironment("CODE", "3");
        assertFalse(job.run());
        assertEquals(3, job.getExitCode());

        JobDriver wrong = JobDriver.getInstance(new File(dir, "no-such-program").getPath());
        wrong.setErrFile(err);
        // A program that cannot start gives false, and its name ends up in the error file.
        assertFalse(wrong.run());
        assertTrue(Files.readString(err.toPath()).contains("no-such-program"));
    }

    @Test
    public void commandsAreSplitAndPutInTheirFolder() {
        // Runs of spaces separate words and single quotes keep 'a b' as one word. A bare program
        // name gets the folder put in front, while an absolute path or a null folder leaves it as
        // given.
        assertEquals(List.of("/opt/mpi/mpirun", "-np", "4", "a b"), RunningCommand.splitCommand("mpirun -np  4 'a b'", "/opt/mpi"));
        assertEquals(List.of("/usr/bin/pw.x", "-in", "x"), RunningCommand.splitCommand("/usr/bin/pw.x -in x", "/opt"));
        assertEquals(List.of("pw.x"), RunningCommand.splitCommand(" pw.x ", null));
    }

    @Test
    public void logParserReadsWhileTheJobRunsAndOnceMoreAtItsEnd() throws Exception {
        File log = new File(Files.createTempDirectory("parse").toFile(), "log");
        List<String> read = new ArrayList<>();
        LogParser<List<String>> parser = new LogParser<List<String>>(read, 50L) {
            @Override
            public void parse(Filoide filoide) throws java.io.IOException {
                synchronized (this.property) {
                    this.property.add(Files.readString(filoide.getFile().toPath()).trim());
                }
            }
        };

        Files.writeString(log.toPath(), "step 1");
        parser.startParsing(FiloideFactory.getInstance().getFiloide(log));
        // Waits at most 100 × 20 ms = 2 s for the first read.
        for (int i = 0; i < 100 && !read.contains("step 1"); i++) {
            Thread.sleep(20);
        }
        Files.writeString(log.toPath(), "done");
        parser.endParsing();
        int size = read.size();
        assertEquals("done", read.get(size - 1));
        // No more reads arrive in the next 200 ms, so endParsing also stopped the parsing.
        Thread.sleep(200);
        assertEquals(size, read.size());
        TestEnv.home();
    }
}
