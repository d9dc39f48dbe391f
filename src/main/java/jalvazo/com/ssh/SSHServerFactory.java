/*
 * Keeps every server by name, in insertion order, and saves their settings and posted jobs
 * together as pretty-printed JSON in ssh_servers.json under the system folder. The constructor
 * loads that file once and rebuilds each server; the localhost name gets a DummySSHServer. Each
 * saved job is then reattached to its server through restore and putJob. Changes reach the disk
 * only through saveServers: addServer and removeServer call it themselves, and SSHServerEditor and
 * SSHJob call it after changing a server or a job.
 */
package jalvazo.com.ssh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.job.SSHJob;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the SSH servers, saved with their jobs in the system folder.
public final class SSHServerFactory {

    public static final String LOCALHOST = "localhost";

    private static final String FILE_NAME = "ssh_servers.json";

    private static SSHServerFactory instance = null;

    public static synchronized SSHServerFactory getInstance() {
        if (instance == null) {
            instance = new SSHServerFactory();
        }
        return instance;
    }

    // what is saved
    private static class Saved {
        private Map<String, SSHData> servers = new LinkedHashMap<>();
        /**
         * Jobs are keyed by server name; a server with no entry here loads with no jobs.
         */
        private Map<String, List<SSHJob<?>>> jobs = new LinkedHashMap<>();
    }

    private final Gson gson;

    private final Map<String, SSHServer> servers;

    private SSHServerFactory() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.servers = new LinkedHashMap<>();

        File file = this.getFile();
        Saved saved = null;
        // Any read or parse failure is printed and the factory starts with no servers, so
        // getInstance still returns an instance.
        try {
            if (file != null && file.isFile()) {
                saved = this.gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8),
                        new TypeToken<Saved>() {
                        }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (saved != null && saved.servers != null) {
            for (Map.Entry<String, SSHData> entry : saved.servers.entrySet()) {
                SSHServer server = createServer(entry.getKey(), entry.getValue());
                this.servers.put(entry.getKey(), server);
                List<SSHJob<?>> jobs = saved.jobs == null ? null : saved.jobs.get(entry.getKey());
                if (jobs != null) {
                    for (SSHJob<?> job : jobs) {
                        // restore comes first because the server field of a job is transient and
                        // is not in the JSON.
                        job.restore(server);
                        server.putJob(job);
                    }
                }
            }
        }
    }

    private static SSHServer createServer(String name, SSHData data) {
        return LOCALHOST.equals(name) ? new DummySSHServer(data) : new SSHServer(name, data);
    }

    private File getFile() {
        String path = Environments.getSystemPath();
        return path == null ? null : new File(path, FILE_NAME);
    }

    // the server of the name, made (and saved) if new.
    public SSHServer addServer(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        // Lookup and insert share one lock, so two callers asking for the same new name get one
        // server; the save runs after the lock is released.
        synchronized (this) {
            SSHServer server = this.servers.get(name);
            if (server != null) {
                return server;
            }

            server = createServer(name, new SSHData());
            this.servers.put(name, server);
        }
        this.saveServers();
        return this.servers.get(name);
    }

    public synchronized SSHServer getServer(String name) {
        return name == null ? null : this.servers.get(name);
    }

    // the remote servers (not the localhost one).
    public synchronized List<SSHServer> getServers() {
        List<SSHServer> list = new ArrayList<>();
        for (SSHServer server : this.servers.values()) {
            // The localhost server is left out by its type, not by its name.
            if (!(server instanceof DummySSHServer)) {
                list.add(server);
            }
        }
        return list;
    }

    public void removeServer(String name) {
        SSHServer server = null;
        synchronized (this) {
            // The server is removed under the lock but disconnected and saved outside it.
            server = name == null ? null : this.servers.remove(name);
        }
        if (server != null) {
            server.disconnect();
            this.saveServers();
        }
    }

    public void saveServers() {
        Saved saved = new Saved();
        // A snapshot of the data is taken under the lock and written after it, so the file write
        // never holds the factory lock.
        synchronized (this) {
            for (SSHServer server : this.servers.values()) {
                saved.servers.put(server.getName(), server.getData());
                saved.jobs.put(server.getName(), server.getJobs());
            }
        }

        File file = this.getFile();
        // With no system folder there is nowhere to save, and nothing is written.
        if (file == null) {
            return;
        }
        try {
            // The whole file is rewritten each time; a write error is printed and the in-memory
            // state stays as it is.
            Files.writeString(file.toPath(), this.gson.toJson(saved), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
