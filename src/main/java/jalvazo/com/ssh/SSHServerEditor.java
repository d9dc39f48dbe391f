package jalvazo.com.ssh;

import java.util.function.Consumer;

// edits the settings of a server: each change is saved, and the next connection uses it.
public class SSHServerEditor {

    private String name;

    public SSHServerEditor(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null.");
        }

        this.name = name;
    }

    public void edit(Consumer<SSHData> editor) {
        SSHServer server = SSHServerFactory.getInstance().addServer(this.name);
        if (server == null || editor == null) {
            return;
        }

        synchronized (server) {
            editor.accept(server.getData());
            server.disconnect();
        }
        SSHServerFactory.getInstance().saveServers();
    }

    public void remove() {
        SSHServerFactory.getInstance().removeServer(this.name);
    }
}
