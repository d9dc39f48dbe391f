/*
 * Runs both WebBrowser kinds from WebBrowserFactory. Each one loads a local file page, and its
 * title and location are checked. WebBrowserJxB is also checked for cookies, downloads and local
 * storage against a JDK HttpServer on the loopback address. Every browser call goes through
 * TestEnv.onFX, and results come back through CompletableFuture with a 30 s limit.
 */
package jalvazo.com.webbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebBrowserTest {

    /**
     * The listener is added before load so the page's title is not missed; null titles are
     * skipped, and later titles are ignored once the future is complete.
     */
    private static String loadTitle(WebBrowser browser, String url) throws Exception {
        CompletableFuture<String> title = new CompletableFuture<>();
        TestEnv.onFX(() -> {
            browser.addOnTitleChanged(text -> {
                if (text != null) {
                    title.complete(text);
                }
            });
            browser.load(url);
        });
        return title.get(30, TimeUnit.SECONDS);
    }

    @Test
    void bothBrowsersShowLocalPage() throws Exception {
        TestEnv.startFX();
        File page = Files.createTempFile("page", ".html").toFile();
        Files.writeString(page.toPath(), "<html><head><title>Local page</title></head><body>text</body></html>");

        // The factory call with only null gives a WebBrowserJxB; the one with true, false gives a
        // WebBrowserFX, as asserted next.
        WebBrowser jxBrowser = TestEnv.onFX(() -> WebBrowserFactory.getInstance().getWebBrowser(null));
        WebBrowser fxBrowser = TestEnv.onFX(() -> WebBrowserFactory.getInstance().getWebBrowser(true, false, null));
        assertTrue(jxBrowser instanceof WebBrowserJxB && fxBrowser instanceof WebBrowserFX);
        for (WebBrowser browser : new WebBrowser[] { jxBrowser, fxBrowser }) {
            assertEquals("Local page", loadTitle(browser, page.toURI().toString()));
            // The location has to end with the temporary file's name.
            assertTrue(TestEnv.onFX(browser::getLocation).endsWith(page.getName()));
            TestEnv.onFX(browser::stop);
        }
    }

    @Test
    void jxBrowserKeepsCookiesAndSavesDownloads() throws Exception {
        TestEnv.startFX();
        // Port 0 picks a free port, which is read back through getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .upf get an octet-stream body, "PSEUDO", so the browser downloads
            // them; other paths get an HTML page that stores an item in localStorage. Every
            // response sets the cookie sid=xyz.
            boolean upf = exchange.getRequestURI().getPath().endsWith(".upf");
            byte[] body = (upf ? "PSEUDO" : "<html><head><title>Cookie page</title><script>localStorage.setItem('k', 'v')</script>"
                    + "</head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", upf ? "application/octet-stream" : "text/html");
            exchange.getResponseHeaders().add("Set-Cookie", "sid=xyz; Path=/");
            // The length is the byte count of the UTF-8 body, sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        File dir = Files.createTempDirectory("downloads").toFile();
        // The converter sends saved files into dir; it is reset in finally so that other tests get
        // the default saving.
        WebBrowserJxB.setSavingFileConverter(name -> new File(dir, name));
        try {
            WebBrowser browser = TestEnv.onFX(() -> WebBrowserFactory.getInstance().getWebBrowser(false, true, null));
            assertEquals("Cookie page", loadTitle(browser, url));
            // The cookie store of the shared JxBrowserDriver engine holds the sid set by the page
            // response.
            assertEquals("xyz", JxBrowserDriver.getInstance().getEngine().cookieStore().cookies(url).get(0).value());

            CompletableFuture<File> downloaded = new CompletableFuture<>();
            // A canceled download completes with null, so the read below fails.
            browser.setOnFileDownloaded((file, canceled) -> downloaded.complete(canceled ? null : file));
            TestEnv.onFX(() -> browser.load(url + "Si.pz.upf"));
            assertEquals("PSEUDO", Files.readString(downloaded.get(30, TimeUnit.SECONDS).toPath()));
            // The file is saved as dir/Si.pz.upf, the last segment of the URL passed through the
            // converter.
            assertEquals(new File(dir, "Si.pz.upf"), downloaded.get());

            // the page's local storage is kept in the web data folder, which the explorer's Web mode lists
            File storage = new File(Environments.getWebsites().getWebdataPath(), "localstorage/http_127.0.0.1_"
                    + server.getAddress().getPort() + ".localstorage");
            // The storage file may appear only after the title, so the test polls for up to about
            // 10 s.
            for (int i = 0; i < 100 && !storage.isFile(); i++) {
                Thread.sleep(100);
            }
            assertTrue(storage.isFile());
        } finally {
            // The converter is restored and the server stopped even when an assertion fails.
            WebBrowserJxB.setSavingFileConverter(null);
            server.stop(0);
        }
    }
}
