/*
 * Runs a line-based server on the loopback address. start binds the socket once, one daemon thread
 * accepts clients, and each client gets its own daemon thread that answers line by line. Each line
 * is split into words, checked against NUM_ARGS, turned by createInquiry into an Inquiry and
 * executed with the controller stored by start. Failures become ERROR lines. A callback registered
 * with Life closes the socket, which ends the accept loop.
 */
package jalvazo.inquiry;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.life.Life;
import jalvazo.com.str.SmartSplitter;
import jalvazo.inquiry.event.Inquiry;
import jalvazo.inquiry.event.qe.QEGeometryInquiry;
import jalvazo.inquiry.event.qe.QEInputInquiry;
import jalvazo.inquiry.event.qe.QEKPointsGetInquiry;
import jalvazo.inquiry.event.qe.QEKPointsSetInquiry;
import jalvazo.inquiry.event.qe.QEMassGetInquiry;
import jalvazo.inquiry.event.qe.QEMassSetInquiry;
import jalvazo.inquiry.event.qe.QENamelistGetInquiry;
import jalvazo.inquiry.event.qe.QENamelistSetInquiry;
import jalvazo.inquiry.event.qe.QEPseudoGetInquiry;
import jalvazo.inquiry.event.qe.QEPseudoSetInquiry;
import jalvazo.inquiry.event.qe.QEResultInquiry;
import jalvazo.inquiry.event.qe.QETotalEnergyInquiry;
import jalvazo.input.qe.QEInput;
import jalvazo.project.property.qe.QEProjectProperty;
import jalvazo.project.qe.QEInputMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;

// the server of the Python API: on this machine only, at the port of the setting "inquiry_port";
// each line sent is an inquiry ("name path arguments...", quotes keep words with spaces together), each answered by one line.
public final class InquiryManager {

    /**
     * Read once in start, with DEFAULT_PORT passed to getIntProperty as the fallback.
     */
    private static final String PROP_PORT = "inquiry_port";

    private static final int DEFAULT_PORT = 29301;

    // the inquiries (names in lower case) and their numbers of arguments, the project path first
    private static final Map<String, Integer> NUM_ARGS = Map.ofEntries(Map.entry("qeinput", 2),
            Map.entry("qekpointsget", 1), Map.entry("qekpointsset", 7), Map.entry("qemassget", 2), Map.entry("qemassset", 3),
            Map.entry("qepseudoget", 2), Map.entry("qepseudoset", 3), Map.entry("qenamelistget", 4),
            Map.entry("qenamelistset", 5), Map.entry("qetotalenergy", 1), Map.entry("qegeometry", 1), Map.entry("qeresult", 1));

    private static InquiryManager instance = null;

    /**
     * Created lazily. The method is synchronized, so concurrent first calls share one instance.
     */
    public static synchronized InquiryManager getInstance() {
        if (instance == null) {
            instance = new InquiryManager();
        }
        return instance;
    }

    /**
     * Set by start and read from every client thread when an inquiry executes.
     */
    private NLFXMainController controller;

    /**
     * Non-null once bound, and a later start then returns at once. It stays null if binding fails.
     */
    private ServerSocket serverSocket;

    private InquiryManager() {
        this.controller = null;
        this.serverSocket = null;
    }

    public synchronized void start(NLFXMainController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        // Only one server runs. A second start, even with another controller, keeps the first
        // controller.
        if (this.serverSocket != null) {
            return;
        }

        this.controller = controller;

        int port = Environments.getProp().getIntProperty(PROP_PORT, DEFAULT_PORT);
        try {
            // A backlog of 0 lets ServerSocket use its default. Binding to the loopback address
            // admits only connections from this machine.
            this.serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

        } catch (Exception e) {
            e.printStackTrace();
            // On failure, e.g. when the port is in use, no server runs, but the controller is
            // already stored.
            return;
        }

        // A local copy, so the close callback and the accept thread both use this socket and not
        // the field.
        ServerSocket serverSocket_ = this.serverSocket;
        Life.getInstance().addOnDead(() -> {
            try {
                serverSocket_.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Daemon, so the accept loop does not keep the JVM running.
        Thread thread = new Thread(() -> this.acceptClients(serverSocket_));
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptClients(ServerSocket serverSocket) {
        // Loops until the socket is closed. accept then throws, and the error is printed only if
        // the socket was still open.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Each client is served on its own thread, so inquiries from different clients can
                // execute at the same time.
                Thread thread = new Thread(() -> this.answerClient(socket));
                thread.setDaemon(true);
                thread.start();

            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void answerClient(Socket socket) {
        // The socket, reader and writer close together when the client disconnects or an error
        // occurs. The writer flushes on each println, so each answer leaves at once.
        try (Socket socket_ = socket;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {

            // Blank lines get no answer, and every other line gets exactly one answer line.
            for (String line = null; (line = reader.readLine()) != null;) {
                if (!line.isBlank()) {
                    writer.println(this.answer(line.trim()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // "ERROR ..." for an unknown inquiry, wrong arguments or no answer (e.g. a path that is no project)
    private String answer(String line) {
        String[] words = SmartSplitter.split(line);
        Inquiry inquiry = null;
        try {
            inquiry = createInquiry(words);
        } catch (IllegalArgumentException e) {
            return "ERROR wrong argument of " + words[0] + ": " + e.getMessage();
        }

        if (inquiry == null) {
            return "ERROR unknown inquiry: " + words[0];
        }

        // Runs on the client's thread, with the controller given to start.
        String answer = inquiry.execute(this.controller);
        return answer == null ? "ERROR no answer to " + line : answer;
    }

    // the inquiry of the request's name, with the project path and the other arguments
    private static Inquiry createInquiry(String[] words) {
        // Names are case-insensitive, e.g. QEMassGet finds qemassget.
        String name = words[0].toLowerCase(Locale.ROOT);
        int numArgs = NUM_ARGS.getOrDefault(name, -1);
        if (numArgs < 0) {
            return null;
        }

        // words hold the name plus its arguments. Only qenamelistset may omit its last argument,
        // e.g. 5 words instead of 6, and null is then passed for it.
        if (words.length != numArgs + 1 && !(name.equals("qenamelistset") && words.length == numArgs)) {
            throw new IllegalArgumentException(numArgs + " arguments expected.");
        }

        String path = words[1];
        switch (name) {
        case "qeinput":
            return new InputTextInquiry(path, toInputMode(words[2]));
        case "qekpointsget":
            return new QEKPointsGetInquiry(path);
        case "qekpointsset":
            // Three integers are taken from words 2 to 4 and three more from words 5 to 7.
            return new QEKPointsSetInquiry(path, toInts(words, 2), toInts(words, 5));
        case "qemassget":
            return new QEMassGetInquiry(path, words[2]);
        case "qemassset":
            return new QEMassSetInquiry(path, words[2], Double.parseDouble(words[3]));
        case "qepseudoget":
            return new QEPseudoGetInquiry(path, words[2]);
        case "qepseudoset":
            return new QEPseudoSetInquiry(path, words[2], words[3]);
        case "qenamelistget":
            return new QENamelistGetInquiry(path, toInputMode(words[2]), words[3], words[4]);
        case "qenamelistset":
            return new QENamelistSetInquiry(path, toInputMode(words[2]), words[3], words[4], words.length > 5 ? words[5] : null);
        case "qetotalenergy":
            return new QETotalEnergyInquiry(path);
        case "qegeometry":
            return new QEGeometryInquiry(path);
        case "qeresult":
            return new ResultInquiry(path);
        default:
            return null;
        }
    }

    /**
     * Matches an enum constant's name, ignoring case. An unknown word throws, which becomes a
     * wrong-argument answer.
     */
    private static QEInputMode toInputMode(String word) {
        for (QEInputMode mode : QEInputMode.values()) {
            if (mode.name().equalsIgnoreCase(word)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("no input mode " + word + ".");
    }

    private static int[] toInts(String[] words, int start) {
        // Always three values. A non-integer word throws NumberFormatException, which is answered
        // as a wrong argument.
        int[] values = new int[3];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(words[start + i]);
        }
        return values;
    }

    // the text of the input of a mode, written into a temporary file whose path is answered
    private static class InputTextInquiry extends QEInputInquiry {

        InputTextInquiry(String path, QEInputMode inputMode) {
            super(path, false, inputMode);
        }

        @Override
        protected String execute(QEInput input) {
            // The input text spans many lines, so it goes into a file and the answer is the file's
            // absolute path. A missing input or file gives null, which answer turns into an ERROR
            // line.
            File file = this.getTemporaryFile();
            if (input == null || file == null) {
                return null;
            }

            try {
                Files.writeString(file.toPath(), input.toString(), StandardCharsets.UTF_8);
                return file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    // all results of the calculations (SCF energies, optimization and MD steps) as one line of JSON
    private static class ResultInquiry extends QEResultInquiry {

        ResultInquiry(String path) {
            super(path);
        }

        @Override
        protected String execute(QEProjectProperty property) {
            // Gson serializes the property's fields into JSON without line breaks, which keeps the
            // answer to one line.
            return property == null ? null : new Gson().toJson(property);
        }
    }
}
