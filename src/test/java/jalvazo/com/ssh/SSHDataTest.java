/*
 * Covers SSHData and SSHServerFactory. The password is stored in ssh_servers.json under the system
 * path in a form other than plain text, and it comes back unchanged when read through the factory.
 * Job scripts need a known queue and a non-blank command, and the ${COMMAND} placeholder is filled
 * in. The GPU lists are parsed, and the LOCALHOST server turns out to be a DummySSHServer that
 * runs a job script in place on this machine.
 */
package jalvazo.com.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.com.ssh.transport.TransportableFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class SSHDataTest {

    @Test
    public void passwordIsSavedEncryptedInTheSystemFolder() throws Exception {
        TestEnv.home();
        // edit saves the servers to ssh_servers.json, which is read raw on the next line.
        new SSHServerEditor("secret").edit(data -> data.setPassword("s3cret-pass"));

        String saved = Files.readString(new File(Environments.getSystemPath(), "ssh_servers.json").toPath());
        assertTrue(saved.contains("\"secret\""));
        // The raw file must not hold the plain password, yet the factory gives the same password
        // back.
        assertFalse(saved.contains("s3cret-pass"));
        assertEquals("s3cret-pass", SSHServerFactory.getInstance().getServer("secret").getData().getPassword());
    }

    @Test
    public void scriptsNeedAKnownQueueAndACommand() {
        SSHData data = new SSHData();
        // An unknown queue name gives null.
        assertNull(data.getJobScriptMPI("nothing", "lmp", "log", "err"));
        // A blank command gives null, even for the default queue.
        assertNull(data.getJobScriptNonMPI(SSHData.DEFAULT_QUEUE, " ", "log", "err"));
        data.getQueue(SSHData.DEFAULT_QUEUE).setNonMpiTemplate("${COMMAND}");
        // A template made of just ${COMMAND} yields the command followed by one newline.
        assertEquals("julia a.jl\n", data.getJobScriptNonMPI(SSHData.DEFAULT_QUEUE, "julia a.jl", "log", "err"));

        // "0 2" is parsed into devices 0 and 2.
        data.getQueue(SSHData.DEFAULT_QUEUE).setGpus("0 2");
        assertArrayEquals(new int[] { 0, 2 }, data.getGpuDevices(SSHData.DEFAULT_QUEUE));
        // One entry that is not a number, "x", turns GPU use off for the whole list rather than
        // keeping device 0.
        data.getQueue(SSHData.DEFAULT_QUEUE).setGpus("0,x");
        assertFalse(data.isUsingGPU(SSHData.DEFAULT_QUEUE));
    }

    @Test
    public void localhostRunsJobsOnThisMachineInPlace() throws Exception {
        TestEnv.home();
        // Adding LOCALHOST gives a DummySSHServer that is left out of the listed servers.
        SSHServer localhost = SSHServerFactory.getInstance().addServer(SSHServerFactory.LOCALHOST);
        assertTrue(localhost instanceof DummySSHServer);
        assertFalse(SSHServerFactory.getInstance().getServers().contains(localhost));

        File dir = new File(TestEnv.home(), "NanoLabo/local");
        dir.mkdirs();
        File script = new File(dir, "job.sh");
        Files.writeString(script.toPath(), "pwd > here.txt\n");
        // The work path is empty and the script is run in its own folder, so pwd writes dir's path
        // into here.txt there.
        SSHJob<?> job = SSHJob.post(localhost, new SSHJobUnit("", "default", new TransportableFile(script, null, true)));
        SSHJobTest.waitDone(job);
        assertEquals(dir.getCanonicalPath() + "\n", Files.readString(new File(dir, "here.txt").toPath()));
    }
}
