/*
 * Reads and writes text files on a Jupyter server over HTTP. The constructor derives the server's
 * base URI and its token from a page URL. upload and download build a request under api/contents
 * through request, and send runs it with a fresh client, turning connection failures and any
 * non-2xx status into IOException.
 */
package jalvazo.com.jupyter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

// the files of a Jupyter server, through its contents REST API (/api/contents) with the token of its URL
public final class JupyterServer {

    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private URI baseURI;

    private String token;

    // the URL of a page of the server, e.g. http://127.0.0.1:8888/lab?token=...
    public JupyterServer(String url) throws IOException {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("url is empty.");
        }

        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null) {
                throw new IOException("not a URL of a Jupyter server: " + url);
            }

            // the pages (lab, tree, notebooks...) lie under the base path of the server
            String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("/(lab|tree|notebooks|edit|view|doc)(/.*)?$", "");
            this.baseURI = new URI(uri.getScheme(), uri.getRawAuthority(), path.endsWith("/") ? path : path + "/", null, null);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }

        this.token = null;
        String query = URI.create(url.trim()).getRawQuery();
        // the last token= pair wins, decoded from URL form; without one, no Authorization header
        // is sent.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) {
                this.token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
    }

    // writes a text file at the path (relative to the server's root folder)
    public void upload(String path, String text) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("type", "file");
        json.addProperty("format", "text");
        json.addProperty("content", text == null ? "" : text);
        // a null text writes an empty file; the reply body is not used.
        this.send(this.request(path, "").PUT(HttpRequest.BodyPublishers.ofString(json.toString())));
    }

    // the text of the file at the path (relative to the server's root folder)
    public String download(String path) throws IOException {
        String body = this.send(this.request(path, "?type=file&format=text&content=1").GET());
        // a body that is not a JSON object makes Gson throw an unchecked exception rather than
        // IOException; a missing or JSON-null content gives null.
        JsonElement content = JsonParser.parseString(body).getAsJsonObject().get("content");
        return content == null || content.isJsonNull() ? null : content.getAsString();
    }

    private HttpRequest.Builder request(String path, String query) throws IOException {
        if (path == null || path.isBlank()) {
            throw new IOException("no path of a file.");
        }

        try {
            // leading slashes are cut so the path resolves under the base, and the URI constructor
            // quotes illegal characters: /work/a b.xyz becomes work/a%20b.xyz, giving
            // .../api/contents/work/a%20b.xyz.
            String rawPath = new URI(null, null, path.replaceFirst("^/+", ""), null).getRawPath();
            HttpRequest.Builder builder = HttpRequest.newBuilder(this.baseURI.resolve("api/contents/" + rawPath + query))
                    .timeout(TIMEOUT).header("Content-Type", "application/json");
            return this.token == null ? builder : builder.header("Authorization", "token " + this.token);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private String send(HttpRequest.Builder builder) throws IOException {
        HttpResponse<String> response = null;
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (ConnectException e) {
            throw new IOException("no Jupyter server answers at " + this.baseURI, e);
        } catch (InterruptedException e) {
            throw new IOException("interrupted.", e);
        }

        // integer division keeps only the hundreds digit, so 200 and 201 pass while 404 or 500
        // throw with the body in the message; timeouts and other I/O errors from client.send
        // propagate as they are.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Jupyter server at " + this.baseURI + " answered " + response.statusCode() + ": " + response.body());
        }

        return response.body();
    }
}
