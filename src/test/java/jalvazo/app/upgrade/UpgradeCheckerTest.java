/*
 * Checks how UpgradeChecker compares its own version with the one a local HTTP server returns. The
 * upgrade_url property points the checker at the server, and each case sets the version served.
 * The status read after a pause must match the expected value.
 */
package jalvazo.app.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.TestEnv;
import jalvazo.com.env.Environments;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class UpgradeCheckerTest {

    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile String latest;

    private static VersionStatus check(String url) throws Exception {
        Environments.getProp().setProperty("upgrade_url", url);
        UpgradeChecker.getInstance().checkToUpgrade();
        // The status is read after a fixed 1.5-second wait rather than on a signal.
        Thread.sleep(1500);
        return UpgradeChecker.getInstance().getVersionStatus();
    }

    @Test
    void versionOfTheServerIsComparedByNumbers() throws Exception {
        TestEnv.startFX();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version", exchange -> {
            byte[] body = latest.getBytes(StandardCharsets.UTF_8);
            // An empty version gets a 404 with -1, meaning no body, so writing zero bytes
            // afterwards does nothing.
            exchange.sendResponseHeaders(latest.isEmpty() ? 404 : 200, latest.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
        try {
            // Only a numeric comparison fits these cases. As text, "2.10" sorts before "2.9.1",
            // but as numbers 10 > 9, so the served version is ahead and the running copy is OLDER.
            String[][] cases = { { "2.9.1", "LATEST" }, { "2.9.0", "NEWER" }, { "2.10", "OLDER" }, { "", "UNKNOWN" } };
            for (String[] c : cases) {
                latest = c[0];
                assertEquals(VersionStatus.valueOf(c[1]), check(url), c[0]);
            }
        } finally {
            server.stop(0);
            Environments.getProp().removeProperty("upgrade_url");
        }

        // an older version is told in an alert
        TestEnv.onFX(() -> Window.getWindows().stream().filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .toList().forEach(window -> ((Stage) window).close()));
    }
}
