// Stand-in for the app's update server, which can't be had here: an HTTP server on 127.0.0.1 (a free
// port) serving the bundle zips in a folder, each named by its version (1.0.1.zip). POST /updates with
// the app's version_name answers with the newest version and its zip's URL, or with a no-new-version
// reply when the app has it (an error when the folder is missing); GET /bundles/NAME serves a zip.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {

    private final HttpServer server;
    private final File dir;
    /** Where the server answers, http://127.0.0.1:PORT */
    public final String url;

    public UpdateServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/updates", this::check);
        server.createContext("/bundles/", ex -> {
            File zip = new File(dir, ex.getRequestURI().getPath().substring("/bundles/".length()));
            if (zip.isFile()) send(ex, 200, Files.readAllBytes(zip.toPath()));
            else send(ex, 404, new byte[0]);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        String have;
        try {
            have = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("version_name");
        } catch (JSONException e) {
            send(ex, 400, new byte[0]);
            return;
        }
        File[] zips = dir.listFiles((d, name) -> name.endsWith(".zip"));
        if (zips == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        String newest = null;
        for (File zip : zips) {
            String v = zip.getName().substring(0, zip.getName().length() - 4);
            if (newest == null || compare(v, newest) > 0) newest = v;
        }
        String reply = newest == null || compare(newest, have) <= 0
            ? "{\"kind\":\"up_to_date\",\"error\":\"no_new_version_available\",\"message\":\"No new version available\"}"
            : "{\"version\":\"" + newest + "\",\"url\":\"" + url + "/bundles/" + newest + ".zip\"}";
        send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares dotted versions part by part as numbers (1.0.10 after 1.0.9). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
