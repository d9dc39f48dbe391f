/*
 * Posts jobs with SSHJob.post to a server on TestSSHD and polls them until DONE. The static
 * helpers server, unit and waitDone are also used by other test classes. The tests cover output
 * coming back to the project folder, killing a running job, refusing to post to a server that
 * cannot be reached, and refusing a server whose host key does not match known_hosts.
 */
package jalvazo.com.ssh.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.TestSSHD;
import jalvazo.com.ssh.transport.TransportableFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

public class SSHJobTest {

    // a server "name" on the test sshd, its work folder a new folder.
    public static SSHServer server(String name) throws Exception {
        TestEnv.home();
        TestSSHD sshd = TestSSHD.getInstance();
        String workDir = sshd.newFolder().getPath();
        // The settings are saved by edit before getServer reads them, so this order is needed.
        new SSHServerEditor(name).edit(data -> {
            data.setHost("127.0.0.1");
            data.setPort(sshd.getPort());
            data.setUser(sshd.getUser());
            data.setKeyPath(sshd.getKeyPath());
            data.setWorkDir(workDir);
        });
        return SSHServerFactory.getInstance().getServer(name);
    }

    // a project folder with a script and an input file; returns the unit.
    public static SSHJobUnit unit(SSHServer server, String dirName, String script) throws IOException {
        File dir = new File(TestEnv.home(), "NanoLabo/" + dirName);
        dir.mkdirs();
        File input = new File(dir, "in.txt");
        Files.writeString(input.toPath(), "hello\n");
        File submit = new File(dir, "job.sh");
        // The queue's job script head comes first, and the given script lines follow it.
        Files.writeString(submit.toPath(), server.getData().getJobScriptHead("default") + script);
        SSHJobUnit unit = new SSHJobUnit(server.getData().getWorkDir(), "default", new TransportableFile(submit, null, true));
        // in.txt is sent as a local file; extra.txt is given as a name and its text, and both
        // reach the job folder for the script to cat.
        unit.addInputFile(input);
        unit.addInputFile("extra.txt", "world\n");
        return unit;
    }

    public static SSHJobStatus waitDone(SSHJob<?> job) throws InterruptedException {
        // Up to 100 polls 300 ms apart, about 30 s; the status is returned either way so that the
        // caller can assert DONE.
        for (int i = 0; i < 100 && job.getStatus() != SSHJobStatus.DONE; i++) {
            Thread.sleep(300);
        }
        return job.getStatus();
    }

    @Test
    public void jobIsPostedEndsDoneAndItsOutputComesBack() throws Exception {
        SSHServer server = server("jobs");
        // The script upper-cases both inputs into out.txt, which should read "HELLO\nWORLD\n"
        // locally once the job is done.
        SSHJob<SSHJobUnit> job = SSHJob.post(server, unit(server, "proj1", "cat in.txt extra.txt | tr a-z A-Z > out.txt\n"));

        assertTrue(job.getId().matches("[0-9]+"));
        assertEquals("default", job.getProperty("queue"));
        // The remote job folder sits under workDir/NanoLabo/proj1, matching the project's path
        // under the test home.
        assertTrue(job.getDirectoryPathOnServer().startsWith(server.getData().getWorkDir() + "/NanoLabo/proj1"));
        assertEquals(job, server.getJob(job.getId()));
        assertEquals(SSHJobStatus.DONE, waitDone(job));
        // out.txt is found in the local project folder, so the finished job's output was brought
        // back.
        assertEquals("HELLO\nWORLD\n", Files.readString(new File(TestEnv.home(), "NanoLabo/proj1/out.txt").toPath()));

        // Clearing the calculating flag removes the job from the server's job lookup.
        job.setCalculating(false);
        assertNull(server.getJob(job.getId()));
    }

    @Test
    public void killEndsARunningJob() throws Exception {
        SSHServer server = server("kills");
        SSHJob<SSHJobUnit> job = SSHJob.post(server, unit(server, "proj2", "sleep 60\necho late > out.txt\n"));
        // 500 ms gives the job time to start, and sleep 60 keeps it RUNNING.
        Thread.sleep(500);
        assertEquals(SSHJobStatus.RUNNING, job.getStatus());

        // The kill brings the status to DONE well before 60 s; echo never runs, so out.txt is
        // absent, while the remote folder can still be listed.
        job.killLater();
        assertEquals(SSHJobStatus.DONE, waitDone(job));
        assertFalse(new File(TestEnv.home(), "NanoLabo/proj2/out.txt").exists());
        assertNotNull(server.execute("ls " + job.getDirectoryPathOnServer()));
    }

    @Test
    public void unreachableServerRefusesToPost() throws Exception {
        SSHServer server = server("unreachable");
        // Port 1 refuses connections; the same server instance sees the edit.
        new SSHServerEditor("unreachable").edit(data -> data.setPort(1));
        assertFalse(server.testConnection());
        // post throws IOException instead of queuing the job.
        assertThrows(IOException.class, () -> SSHJob.post(server, unit(server, "proj3", "true\n")));
    }

    @Test
    public void aServerWhoseKeyIsNotTheKnownOneIsRefused() throws Exception {
        SSHServer server = server("changed");
        // With host "localhost", the known_hosts lookup uses the [localhost]:port entry written
        // below.
        new SSHServerEditor("changed").edit(data -> data.setHost("localhost"));
        File knownHosts = new File(TestEnv.home(), ".ssh/known_hosts");
        knownHosts.getParentFile().mkdirs();
        // That entry pairs the host with the user's public key, not the sshd host key, so the key
        // the server presents does not match and the connection is refused.
        Files.writeString(knownHosts.toPath(), "[localhost]:" + server.getData().getPort() + " "
                + Files.readString(new File(TestSSHD.getInstance().getKeyPath() + ".pub").toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        assertFalse(server.testConnection());
    }
}
