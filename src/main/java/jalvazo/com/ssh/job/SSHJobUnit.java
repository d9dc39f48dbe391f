/*
 * Collects what a job needs and puts it on a server in one call to upload. The job folder is made
 * first. Binaries then go into bin under the work folder, where archives are unpacked. Heavy files
 * go next into their named folders, and last come the inputs and then the script. Binaries and
 * heavy files go through uploadOnce, which walks folders and skips files the server holds at the
 * same size; inputs and the script are sent again on every upload. A leading "~/" is dropped from
 * server paths, so they stay relative to the folder the commands start in.
 */
package jalvazo.com.ssh.job;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.transport.Transportable;
import jalvazo.com.ssh.transport.TransportableFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// what a job is made of: its script, input files, binaries (put in the bin folder of the work folder)
// and heavy files (uploaded once into a folder of the work folder).
public class SSHJobUnit {

    /**
     * The bin folder sits under the work folder, not the job folder, so jobs with the same work
     * folder use the same bin folder.
     */
    private static final String BIN_DIR = "bin";

    // a text to be put on the server as a file
    private static class TransportableText implements Transportable {

        /**
         * The file name used on the server.
         */
        private final String name;

        private final String content;

        TransportableText(String name, String content) {
            this.name = name;
            this.content = content;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getDirectoryPathOnServer() {
            // With no folder of its own, upload puts the text in the job folder.
            return null;
        }

        @Override
        public boolean isExecutable() {
            return false;
        }

        @Override
        public void transport(SSHServer server, String remotePath) throws IOException {
            // The text is written in UTF-8 to a local temporary file and uploaded from there; the
            // finally deletes that file whether or not the upload throws.
            File file = Files.createTempFile("jalvazo", ".txt").toFile();
            try {
                Files.writeString(file.toPath(), this.content, StandardCharsets.UTF_8);
                server.upload(file, remotePath);
            } finally {
                file.delete();
            }
        }
    }

    /**
     * Kept as given; getWorkPath trims it and drops a leading "~/" when it is used.
     */
    private String workDir;

    /**
     * Not checked for null; it is only handed out by getQueueName.
     */
    private String queueName;

    /**
     * The script: it is uploaded after all inputs, and its folder, if it has one, decides the job
     * folder.
     */
    private Transportable submitFile;

    /**
     * Files, texts or other Transportables, uploaded in the order they were added.
     */
    private List<Transportable> inputFiles;

    private List<File> binaryFiles;

    /**
     * heavyFiles and heavyDirNames are parallel lists: the file at index i goes into the folder
     * named at index i.
     */
    private List<File> heavyFiles;

    /**
     * Only addHeavyFile adds to these lists, and it always adds to both, so they keep the same
     * length.
     */
    private List<String> heavyDirNames;

    public SSHJobUnit(String workDir, String queueName, Transportable submitFile) {
        if (workDir == null) {
            throw new IllegalArgumentException("workDir is null.");
        }
        if (submitFile == null) {
            throw new IllegalArgumentException("submitFile is null.");
        }

        this.workDir = workDir;
        this.queueName = queueName;
        this.submitFile = submitFile;
        this.inputFiles = new ArrayList<>();
        this.binaryFiles = new ArrayList<>();
        this.heavyFiles = new ArrayList<>();
        this.heavyDirNames = new ArrayList<>();
    }

    public String getQueueName() {
        return this.queueName;
    }

    public Transportable getSubmitFile() {
        return this.submitFile;
    }

    /**
     * A null file is ignored, as in each add method; the local file name becomes the name in bin.
     */
    public void addBinaryFile(File file) {
        if (file != null) {
            this.binaryFiles.add(file);
        }
    }

    public void addHeavyFile(File file, String dirName) {
        if (file != null && dirName != null) {
            this.heavyFiles.add(file);
            this.heavyDirNames.add(dirName);
        }
    }

    public void addInputFile(File file) {
        if (file != null) {
            // A local file with no folder of its own and not executable, so it goes to the job
            // folder as it is.
            this.inputFiles.add(new TransportableFile(file, null, false));
        }
    }

    public void addInputFile(String name, String content) {
        if (name != null && content != null) {
            this.inputFiles.add(new TransportableText(name, content));
        }
    }

    public void addInputFile(Transportable transportable) {
        if (transportable != null) {
            this.inputFiles.add(transportable);
        }
    }

    // the path of the work folder for commands (which start in the home folder).
    private String getWorkPath(SSHServer server) {
        // For example, "~/runs" gives "runs", while "~", "~/" or a blank text all give the
        // server's own work path.
        String path = this.workDir.trim();
        path = path.startsWith("~/") ? path.substring(2) : path;
        return path.isEmpty() || "~".equals(path) ? server.getWorkPath() : path;
    }

    private static String normalize(String path) {
        return path.startsWith("~/") ? path.substring(2) : path;
    }

    // the folder of the job on the server: the folder of the script.
    public String getDirectoryPathOnServer(SSHServer server) {
        // The script's own folder comes first, then the server path of the local script's parent
        // folder, then the work folder.
        String dirPath = this.submitFile.getDirectoryPathOnServer();
        if (dirPath != null) {
            return normalize(dirPath);
        }

        if (this.submitFile instanceof TransportableFile) {
            return server.getPathOnServer(((TransportableFile) this.submitFile).getFile().getParentFile());
        }
        return this.getWorkPath(server);
    }

    // uploads all files of the job; returns the folder of the job.
    String upload(SSHServer server) throws IOException {
        String jobDir = this.getDirectoryPathOnServer(server);
        // mkdir -p makes parent folders too and gives no error if the folder exists, so later
        // uploads into it have a place to land.
        server.execute("mkdir -p " + SSHServer.quote(jobDir));

        String binDir = this.getWorkPath(server) + "/" + BIN_DIR;
        for (File file : this.binaryFiles) {
            String remotePath = binDir + "/" + file.getName();
            this.uploadOnce(server, file, remotePath);
            String name = file.getName();
            // .tgz and .tar.gz are tested before .gz, because a .tar.gz name also ends in .gz and
            // would otherwise only be gunzipped.
            if (name.endsWith(".tgz") || name.endsWith(".tar.gz")) {
                server.execute("cd " + SSHServer.quote(binDir) + " && tar xzf " + SSHServer.quote(name));
            } else if (name.endsWith(".gz")) {
                // For example, "tool.gz" gives "tool": gzip -dc writes tool from tool.gz, and
                // chmod +x lets it run; the .gz itself stays in bin.
                String binName = name.substring(0, name.length() - 3);
                server.execute("cd " + SSHServer.quote(binDir) + " && gzip -dc " + SSHServer.quote(name) + " > "
                        + SSHServer.quote(binName) + " && chmod +x " + SSHServer.quote(binName));
            }
        }

        for (int i = 0; i < this.heavyFiles.size(); i++) {
            // Each heavy folder is a sibling of bin under the work folder, so a later upload finds
            // the files already there.
            String dirPath = this.getWorkPath(server) + "/" + this.heavyDirNames.get(i);
            this.uploadOnce(server, this.heavyFiles.get(i), dirPath + "/" + this.heavyFiles.get(i).getName());
        }

        // This is a copy, so adding the script does not grow inputFiles; the script is sent last,
        // after its inputs.
        List<Transportable> transportables = new ArrayList<>(this.inputFiles);
        transportables.add(this.submitFile);
        for (Transportable transportable : transportables) {
            String dirPath = transportable.getDirectoryPathOnServer();
            // A folder of its own is used with "~/" removed; otherwise the job folder.
            String remotePath = (dirPath == null ? jobDir : normalize(dirPath)) + "/" + transportable.getName();
            transportable.transport(server, remotePath);
            // chmod is run only for items that report themselves executable; TransportableText
            // never does.
            if (transportable.isExecutable()) {
                server.execute("chmod +x " + SSHServer.quote(remotePath));
            }
        }

        return jobDir;
    }

    // uploads a file or folder unless the server has it with the same size.
    private void uploadOnce(SSHServer server, File file, String remotePath) throws IOException {
        if (file.isDirectory()) {
            // listFiles gives null when the folder can't be read, and that is taken as an empty
            // folder; each child keeps its name under remotePath.
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                this.uploadOnce(server, child, remotePath + "/" + child.getName());
            }
            return;
        }

        SSHServer.Entry entry = server.stat(remotePath);
        // A missing entry, a folder at that path, or a different length means the file is
        // uploaded; only the length is compared, so a file of the same size is left as it is.
        if (entry == null || entry.isDirectory() || entry.length() != file.length()) {
            server.upload(file, remotePath);
        }
    }
}
