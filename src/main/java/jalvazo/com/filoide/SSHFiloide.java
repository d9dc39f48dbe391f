/*
 * Mirrors one remote path onto a local file. The listing entry decides whether it counts as a file
 * or a folder. Listing builds a child for each remote entry, with a local path under this one, and
 * getFile pulls data down on demand. Once a folder is listed, listFiloides and getFile share that
 * cached children array, so a folder download reuses the last listing, while listFiloidesStrongly
 * always asks the server again.
 */
package jalvazo.com.filoide;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

// a file on a server, with its local copy at the local path.
class SSHFiloide extends Filoide {

    private SSHServer server;

    private String remotePath;

    // null: not on the server
    private SSHServer.Entry entry;

    /**
     * cache of the last successful listing; it stays null until listFiloidesStrongly succeeds, and
     * callers only ever get copies of it.
     */
    private Filoide[] children;

    SSHFiloide(File file, SSHServer server, String remotePath, SSHServer.Entry entry) {
        super(file);
        this.server = server;
        this.remotePath = remotePath;
        this.entry = entry;
        this.children = null;
    }

    @Override
    public boolean isFile() {
        return this.entry != null && !this.entry.isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return this.entry != null && this.entry.isDirectory();
    }

    @Override
    public long length() {
        return this.isFile() ? this.entry.length() : 0L;
    }

    // downloads the file (when the local copy differs in size), or the folder with its files.
    @Override
    public File getFile() {
        try {
            // a file is fetched unless a local regular file of the same length already exists, so
            // content of equal size is not compared.
            if (this.isFile() && !(this.file.isFile() && this.file.length() == this.entry.length())) {
                this.server.download(this.remotePath, this.file);

            } else if (this.isDirectory()) {
                this.file.mkdirs();
                Filoide[] filoides = this.listFiloides();
                for (Filoide filoide : filoides == null ? new Filoide[0] : filoides) {
                    filoide.getFile();
                }
            }
        } catch (IOException e) {
            // failures are only printed; the local file is returned whether or not the download
            // finished.
            e.printStackTrace();
        }
        return this.file;
    }

    @Override
    public Filoide[] listFiloides() {
        return this.children != null ? this.children.clone() : this.listFiloidesStrongly();
    }

    @Override
    public Filoide[] listFiloidesStrongly() {
        if (!this.isDirectory()) {
            return null;
        }

        try {
            List<SSHServer.Entry> entries = this.server.list(this.remotePath);
            Filoide[] filoides = new Filoide[entries.size()];
            for (int i = 0; i < filoides.length; i++) {
                SSHServer.Entry entry = entries.get(i);
                // remote paths join with "/", so run plus out.log gives run/out.log; on the local
                // side the entry name goes under this file.
                filoides[i] = new SSHFiloide(new TrackedFile(this.file, entry.getName()), this.server,
                        this.remotePath + "/" + entry.getName(), entry);
            }
            this.children = filoides;
            return filoides.clone();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return this.server.getName() + ":" + this.remotePath;
    }
}
