package jalvazo.inquiry;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.life.Life;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// the server of the Python API: on this machine only, at the port of the setting "inquiry_port";
// each line sent is an inquiry ("name arguments..."), each answered by one line.
public final class InquiryManager {

    private static final String PROP_PORT = "inquiry_port";

    private static final int DEFAULT_PORT = 29301;

    private static InquiryManager instance = null;

    public static synchronized InquiryManager getInstance() {
        if (instance == null) {
            instance = new InquiryManager();
        }
        return instance;
    }

    private NLFXMainController controller;

    private ServerSocket serverSocket;

    private InquiryManager() {
        this.controller = null;
        this.serverSocket = null;
    }

    public synchronized void start(NLFXMainController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        if (this.serverSocket != null) {
            return;
        }

        this.controller = controller;

        int port = Environments.getProp().getIntProperty(PROP_PORT, DEFAULT_PORT);
        try {
            this.serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ServerSocket serverSocket_ = this.serverSocket;
        Life.getInstance().addOnDead(() -> {
            try {
                serverSocket_.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        Thread thread = new Thread(() -> this.acceptClients(serverSocket_));
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptClients(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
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
        try (Socket socket_ = socket;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {

            for (String line = null; (line = reader.readLine()) != null;) {
                if (!line.isBlank()) {
                    writer.println(this.answer(line.trim()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // no inquiry is known yet: each is answered as unknown
    private String answer(String line) {
        String name = line.split("\\s+", 2)[0];
        return "ERROR unknown inquiry: " + name;
    }
}
