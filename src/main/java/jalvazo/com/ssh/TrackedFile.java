package jalvazo.com.ssh;

import java.io.File;

// a local file that knows its path on a remote server (relative paths are under the server's work folder).
public class TrackedFile extends File {

    private String pathForRemote;

    public TrackedFile(File file) {
        super(file == null ? "" : file.getPath());
        if (file == null) {
            throw new IllegalArgumentException("file is null.");
        }

        this.pathForRemote = file instanceof TrackedFile ? ((TrackedFile) file).pathForRemote : null;
    }

    public TrackedFile(File parent, String name) {
        super(parent, name);
        this.pathForRemote = null;
        if (parent instanceof TrackedFile) {
            this.setParentForRemote(((TrackedFile) parent).pathForRemote);
        }
    }

    public TrackedFile(String parentPath, String name) {
        super(parentPath, name);
        this.pathForRemote = null;
    }

    // null: the remote path follows the local one.
    public String getPathForRemote() {
        return this.pathForRemote;
    }

    public void setPathForRemote(String pathForRemote) {
        this.pathForRemote = pathForRemote;
    }

    public void setParentForRemote(String parentForRemote) {
        this.pathForRemote = parentForRemote == null ? null : (parentForRemote + "/" + this.getName());
    }
}
