/*
 * These tests drive Filoide over a real sshd. SSHJobTest.server sets up a named server with a
 * fresh remote work folder, and server.execute creates remote files with shell commands. The files
 * are then reached through FiloideFactory, using local paths under TestEnv.home() that mirror the
 * same NanoLabo layout on the server. The tests cover listing and filtering, downloading a file or
 * a whole folder, a TrackedFile whose remote parent is moved, and the PhantomSSHFiloide returned
 * when the server's port cannot be reached.
 */
package jalvazo.com.filoide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJobTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class FiloideTest {

    @Test
    public void machinesModeListsAServersFolderAndDownloadsAFile() throws Exception {
        SSHServer server = SSHJobTest.server("machines");
        String remote = server.getWorkPath() + "/NanoLabo/p";
        // printf writes "data\n", five bytes, which is the length asserted for the .log entry;
        // sub/b.txt holds the single byte "x".
        server.execute("mkdir -p " + remote + "/sub && printf 'data\\n' > " + remote + "/a.log && printf 'x' > " + remote + "/sub/b.txt");

        // The work folder is new and the mkdir above creates only NanoLabo in it, so NanoLabo is
        // the first entry.
        SSHServer.Entry entry = server.list(server.getWorkPath()).get(0);
        assertEquals("NanoLabo", entry.getName());
        assertTrue(entry.isDirectory());

        // Local NanoLabo/p under the test home stands for workPath/NanoLabo/p on the server,
        // because the relative path is the same.
        File local = new File(TestEnv.home(), "NanoLabo/p");
        Filoide dir = FiloideFactory.getInstance().getFiloide(local, server);
        assertTrue(dir.isDirectory());
        // Only a.log passes the suffix filter; the sub folder does not end in ".log".
        Filoide[] logs = dir.listFiloides((d, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        assertEquals(5L, logs[0].length());
        assertEquals("data\n", Files.readString(logs[0].getFile().toPath()));

        // Calling getFile on the folder itself brings down nested content, so sub/b.txt exists
        // locally on the next line.
        dir.getFile();
        assertEquals("x", Files.readString(new File(local, "sub/b.txt").toPath()));
        // The SSH-backed entry equals a plain Filoide built on the same local file.
        assertEquals(new Filoide(new File(local, "a.log")), logs[0]);
    }

    @Test
    public void trackedFileFollowsItsRemotePath() throws Exception {
        SSHServer server = SSHJobTest.server("tracked");
        server.execute("mkdir -p " + server.getWorkPath() + "/elsewhere && printf 'abc' > " + server.getWorkPath() + "/elsewhere/c.txt");

        // c.txt exists only under elsewhere, so before setParentForRemote the remote lookup finds
        // no file.
        TrackedFile file = new TrackedFile(new File(TestEnv.home(), "NanoLabo/q").getPath(), "c.txt");
        assertFalse(FiloideFactory.getInstance().getFiloide(file, server).isFile());
        // After this call the remote path becomes workPath/elsewhere/c.txt, so the length is 3,
        // the size of "abc".
        file.setParentForRemote("elsewhere");
        assertEquals(3L, FiloideFactory.getInstance().getFiloide(file, server).length());
        assertEquals(server.getWorkPath() + "/elsewhere/c.txt", server.getPathOnServer(file));
        // An absolute path is returned unchanged rather than being put under the work path.
        assertEquals("/abs/c.txt", server.getPathOnServer("/abs/c.txt"));
    }

    @Test
    public void unreachableServerGivesAPhantomOfTheLocalFile() throws Exception {
        SSHServer server = SSHJobTest.server("phantom");
        // Port 1 refuses connections; the server object obtained above picks up the edit.
        new SSHServerEditor("phantom").edit(data -> data.setPort(1));
        File local = new File(TestEnv.home(), "NanoLabo/r/d.txt");
        local.getParentFile().mkdirs();
        Files.writeString(local.toPath(), "local");

        // With no connection the factory gives a PhantomSSHFiloide, whose length 5 is that of the
        // local text "local".
        Filoide filoide = FiloideFactory.getInstance().getFiloide(local, server);
        assertTrue(filoide instanceof PhantomSSHFiloide);
        assertEquals(5L, filoide.length());
        // Entries listed from the parent folder are phantoms as well.
        assertTrue(FiloideFactory.getInstance().getFiloide(local.getParentFile(), server).listFiloides()[0] instanceof PhantomSSHFiloide);
    }
}
