/*
 * Checks the Curl wrapper against a local file and a local HTTP server. The second test reads back
 * the header and cookie the server received. It then routes the same request through a proxy port
 * nobody listens on, and finally points Curl at a program that does not exist. Its finally block
 * sets the command and proxy settings back.
 */
package jalvazo.com.curl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jalvazo.TestEnv;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.proxy.ProxyServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CurlTest {

    /**
     * Reads the whole output as UTF-8 text; the stream is closed even if reading fails.
     */
    private static String read(Curl curl) throws IOException {
        try (InputStream stream = curl.getInputStream()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void downloadsFileUrl() throws Exception {
        TestEnv.home();
        File file = Files.createTempFile("curl", ".txt").toFile();
        Files.writeString(file.toPath(), "hello curl");

        Curl curl = new Curl("file://" + file.getAbsolutePath());
        curl.addHeader("X-Test: 1");
        // curl's --range is inclusive, so 0-4 keeps bytes 0 through 4, giving "hello" out of
        // "hello curl".
        curl.addOptions("--silent", "--range", "0-4");
        curl.setWorkDirectory(file.getParentFile());
        assertEquals("hello", read(curl));
    }

    @Test
    void sendsHeadersAndBrowserCookiesThroughProxySettings() throws Exception {
        TestEnv.home();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The response echoes the X-Test and Cookie request headers joined by |, so the body
            // shows what curl sent.
            byte[] body = (exchange.getRequestHeaders().getFirst("X-Test") + "|"
                    + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        int closedPort;
        // The port is bound and released at once, so no proxy listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        try {
            Curl curl = new Curl(url);
            curl.addHeader("X-Test: yes");
            curl.setWithJxBrowserCookies(true);
            // The browser engine is created before the cookie is stored in the default
            // CookieHandler, and the cookie is expected to reach curl from there.
            JxBrowserDriver.getInstance().getEngine();
            CookieHandler.getDefault().put(URI.create(url), Map.of("Set-Cookie", List.of("sid=abc; Path=/")));
            assertEquals("yes|sid=abc", read(curl));

            // through a proxy that is not there: nothing comes
            ProxyServer.getInstance().setHost("127.0.0.1");
            ProxyServer.getInstance().setPort(Integer.toString(closedPort));
            ProxyServer.getInstance().setAvail(true);
            ProxyServer.getInstance().initialize();
            assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
            assertEquals("", read(curl));

            Curl.setCommand("/no/such/curl");
            // A command path that does not exist makes getInputStream throw IOException.
            assertThrows(IOException.class, () -> curl.getInputStream());
        } finally {
            Curl.setCommand(null);
            ProxyServer.getInstance().setAvail(false);
            ProxyServer.getInstance().setHost(null);
            ProxyServer.getInstance().setPort(null);
            ProxyServer.getInstance().initialize();
            server.stop(0);
        }
    }
}
