/*
 * Holds the connection settings and job queues of one server, and builds job script lines from a
 * queue looked up by name. The connection setters trim strings and map null to empty. The password
 * field holds either null or Crypter output, which is decrypted on each getPassword. A new
 * instance starts with one queue named DEFAULT_QUEUE, whose templates run the command with or
 * without mpirun and send stdout and stderr to the log and error files. Each job-script getter
 * returns null when the named queue is absent.
 */
package jalvazo.com.ssh;

import jalvazo.com.crypt.CryptException;
import jalvazo.com.crypt.Crypter;

import java.util.ArrayList;
import java.util.List;

// settings of an SSH server, saved as JSON by SSHServerFactory (the password is kept encrypted).
public class SSHData {

    /**
     * Key handed to Crypter in both getPassword and setPassword.
     */
    private static final String CRYPT_KEY = "jalvazoSSHServer";

    public static final String DEFAULT_QUEUE = "default";

    // a queue: the head and tail of its job scripts, and the templates of the command line
    // (${COMMAND}, ${NPROC}, ${LOG} and ${ERR} are replaced).
    public static class Queue {

        private String name = DEFAULT_QUEUE;

        private String head = "#!/bin/sh\n\n";

        private String tail = "";

        /**
         * Default MPI line: with 4 processes, command "run.x", log "a.log" and error "a.err" it
         * becomes "mpirun -np 4 run.x 1> a.log 2> a.err".
         */
        private String mpiTemplate = "mpirun -np ${NPROC} ${COMMAND} 1> ${LOG} 2> ${ERR}\n";

        private String nonMpiTemplate = "${COMMAND} 1> ${LOG} 2> ${ERR}\n";

        /**
         * setNumProcs raises any value below 1 to 1, so 0 or -3 are both stored as 1.
         */
        private int numProcs = 1;

        private String gpus = "";

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHead() {
            return this.head;
        }

        public void setHead(String head) {
            this.head = head;
        }

        public String getTail() {
            return this.tail;
        }

        public void setTail(String tail) {
            this.tail = tail;
        }

        public String getMpiTemplate() {
            return this.mpiTemplate;
        }

        public void setMpiTemplate(String mpiTemplate) {
            this.mpiTemplate = mpiTemplate;
        }

        public String getNonMpiTemplate() {
            return this.nonMpiTemplate;
        }

        public void setNonMpiTemplate(String nonMpiTemplate) {
            this.nonMpiTemplate = nonMpiTemplate;
        }

        public int getNumProcs() {
            return this.numProcs;
        }

        public void setNumProcs(int numProcs) {
            this.numProcs = Math.max(1, numProcs);
        }

        public String getGpus() {
            return this.gpus;
        }

        // GPU devices, separated by commas or spaces (empty: no GPU)
        public void setGpus(String gpus) {
            this.gpus = gpus == null ? "" : gpus.trim();
        }
    }

    private String host = "";

    private int port = 22;

    private String user = "";

    private String keyPath = "";

    // encrypted: the password, or the passphrase of the key
    private String password = null;

    private String workDir = "";

    /**
     * When true, SSHJob.downloadResults skips the download and still counts the results as taken.
     */
    private boolean alwaysOffline = false;

    private double downloadMinutes = 10.0;

    private List<Queue> queues = new ArrayList<>();

    /**
     * Every new instance has the default queue, so DEFAULT_QUEUE resolves without any setup.
     */
    public SSHData() {
        this.queues.add(new Queue());
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host == null ? "" : host.trim();
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user.trim();
    }

    public String getKeyPath() {
        return this.keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath == null ? "" : keyPath.trim();
    }

    public String getPassword() {
        try {
            return this.password == null ? null : new Crypter(CRYPT_KEY).decrypt(this.password);
        } catch (CryptException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setPassword(String password) {
        try {
            this.password = password == null || password.isEmpty() ? null : new Crypter(CRYPT_KEY).encrypt(password);
        } catch (CryptException e) {
            e.printStackTrace();
            this.password = null;
        }
    }

    public String getWorkDir() {
        return this.workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir == null ? "" : workDir.trim();
    }

    public boolean isAlwaysOffline() {
        return this.alwaysOffline;
    }

    public void setAlwaysOffline(boolean alwaysOffline) {
        this.alwaysOffline = alwaysOffline;
    }

    public double getDownloadMinutes() {
        return this.downloadMinutes;
    }

    public void setDownloadMinutes(double downloadMinutes) {
        this.downloadMinutes = downloadMinutes;
    }

    public List<Queue> getQueues() {
        return this.queues;
    }

    public Queue getQueue(String name) {
        for (Queue queue : this.queues) {
            // The first queue whose name equals the given one wins; a null name, or a queue with a
            // null name, never matches.
            if (queue.getName() != null && queue.getName().equals(name)) {
                return queue;
            }
        }
        return null;
    }

    public String getJobScriptHead(String queueName) {
        Queue queue = this.getQueue(queueName);
        return queue == null ? null : queue.getHead();
    }

    public String getJobScriptTail(String queueName) {
        Queue queue = this.getQueue(queueName);
        return queue == null ? null : queue.getTail();
    }

    public String getJobScriptMPI(String queueName, String command, String logName, String errName) {
        Queue queue = this.getQueue(queueName);
        return queue == null ? null : fillTemplate(queue.getMpiTemplate(), queue, command, logName, errName);
    }

    public String getJobScriptNonMPI(String queueName, String command, String logName, String errName) {
        Queue queue = this.getQueue(queueName);
        return queue == null ? null : fillTemplate(queue.getNonMpiTemplate(), queue, command, logName, errName);
    }

    private static String fillTemplate(String template, Queue queue, String command, String logName, String errName) {
        // A blank template or a blank command makes no script, and the caller gets null.
        if (template == null || template.isBlank() || command == null || command.isBlank()) {
            return null;
        }

        // ${NPROC} is filled first and then ${COMMAND}, so ${LOG} or ${ERR} inside the command are
        // replaced too; a missing log or error name sends that stream to /dev/null.
        String script = template.replace("${NPROC}", String.valueOf(queue.getNumProcs())).replace("${COMMAND}", command)
                .replace("${LOG}", logName == null ? "/dev/null" : logName)
                .replace("${ERR}", errName == null ? "/dev/null" : errName);
        // The script always ends with a newline, so the line that follows, such as the tail,
        // starts on its own line.
        return script.endsWith("\n") ? script : (script + "\n");
    }

    public String numProcsOfMPI(String queueName) {
        Queue queue = this.getQueue(queueName);
        return queue == null ? null : String.valueOf(queue.getNumProcs());
    }

    public int[] getGpuDevices(String queueName) {
        Queue queue = this.getQueue(queueName);
        String gpus = queue == null ? null : queue.getGpus();
        if (gpus == null || gpus.isEmpty()) {
            return null;
        }

        // Commas and whitespace both separate: "0, 1 2" gives {0, 1, 2}. Any word that is not an
        // integer, such as "gpu0", makes the whole result null.
        String[] words = gpus.split("[,\\s]+");
        int[] devices = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            try {
                devices[i] = Integer.parseInt(words[i]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        return devices;
    }

    public boolean isUsingGPU(String queueName) {
        int[] devices = this.getGpuDevices(queueName);
        // True only when the queue exists and its GPU string parses into at least one device.
        return devices != null && devices.length > 0;
    }
}
