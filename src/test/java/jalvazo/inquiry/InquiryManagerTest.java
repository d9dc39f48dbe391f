package jalvazo.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class InquiryManagerTest {

    @Test
    void serverAtThePortOfTheSettingAnswersEachInquiry() throws Exception {
        TestEnv.home();
        int port;
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Environments.getProp().setProperty("inquiry_port", port);
        InquiryManager.getInstance().start(new NLFXMainController());

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            writer.println("no_such_inquiry 1 2");
            writer.println("");
            writer.println("other");
            assertEquals("ERROR unknown inquiry: no_such_inquiry", reader.readLine());
            assertEquals("ERROR unknown inquiry: other", reader.readLine());
        }
    }
}
