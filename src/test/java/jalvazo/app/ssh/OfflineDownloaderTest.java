/*
 * Checks that OfflineDownloader fetches the results of a finished job from a server marked always
 * offline. A job is run on the test server for a LAMMPS project, and the test first shows that its
 * output does not arrive by itself. The project then records the job and goes offline. The
 * downloader's loop is started and polled until the output appears.
 */
package jalvazo.app.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.TransportableFile;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

import java.io.File;
import java.nio.file.Files;


import org.junit.jupiter.api.Test;

public class OfflineDownloaderTest {

    @Test
    public void loopPullsAFinishedJobOfAnAlwaysOfflineServer() throws Exception {
        SSHServer server = SSHJobTest.server("offline");
        new SSHServerEditor("offline").edit(data -> {
            data.setAlwaysOffline(true);
            // 0.001 minutes is 0.06 seconds, so the download loop waits only briefly between
            // passes.
            data.setDownloadMinutes(0.001);
        });

        TestEnv.startFX();
        NLFXMainController main = TestEnv.mainWindow(800, 600);
        File xyz = new File(TestEnv.home(), "water.xyz");
        Files.writeString(xyz.toPath(), "3\nwater\nO 0.0 0.0 0.0\nH 0.76 0.59 0.0\nH -0.76 0.59 0.0\n");
        Project project = main.showFile(xyz);
        project.setMode(ProjectMode.LAMMPS);
        File dir = project.getSubProject().getDirectory();

        File script = new File(dir, "job.sh");
        // The script leaves a result file, a lammps.tmp work folder and a .normallyDone file on
        // the server.
        Files.writeString(script.toPath(), "echo result > out.txt\nmkdir -p lammps.tmp && echo big > lammps.tmp/work.dat\ntouch .normallyDone\n");
        SSHJob<SSHJobUnit> job = SSHJob.post(server, new SSHJobUnit(server.getData().getWorkDir(), "default",
                new TransportableFile(script, server.getPathOnServer(project.getDirectoryPathForRemote()), true)));
        assertEquals(SSHJobStatus.DONE, SSHJobTest.waitDone(job));
        // An always-offline server leaves the results on the server, so nothing is local yet.
        assertFalse(new File(dir, "out.txt").exists());

        project.setJob("offline", job.getId());
        project.goOffline();
        TestEnv.onFX(() -> main.getProjectController(project).showResult());
        OfflineDownloader downloader = OfflineDownloader.getInstance(main);
        downloader.start();
        try {
            // Polls once a second for up to 60 seconds.
            for (int i = 0; i < 60 && !new File(dir, "out.txt").exists(); i++) {
                Thread.sleep(1000);
            }
            assertEquals("result\n", Files.readString(new File(dir, "out.txt").toPath()));
            assertTrue(new File(dir, "job.sh.out").exists());
            // The work folder must stay on the server rather than be downloaded.
            assertFalse(new File(dir, "lammps.tmp").exists());
        } finally {
            downloader.stop();
        }
    }
}
