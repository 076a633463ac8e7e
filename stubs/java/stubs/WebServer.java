/*
 * Stand-in for the launcher's web servers (launcher.example and the github.com release downloads),
 * which these machines cannot reach. A small HTTPS file server: a request for https://<host>/<path>
 * is answered from <root>/<host>/<path> (the query string is ignored), with 200, 206 plus
 * Content-Range for a byte range, 416 for a range past the end, and 404 for a missing file. It
 * listens on port 443 of the address the hosts file gives launcher.example, with the key in
 * stubs/server.p12, which the runs trust through stubs/trust.p12. Every request is logged in
 * requests as "host path" or "host path bytes=a-b".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServer {
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");

    public final File root;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    private WebServer(File root) throws Exception {
        this.root = root;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, "welrifen".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "welrifen".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("launcher.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
    }

    /** Starts serving root; stop() frees the port. */
    public static WebServer start(File root) throws Exception {
        WebServer web = new WebServer(root);
        web.server.start();
        return web;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(host + " " + path + (range != null ? " " + range : ""));
            File file = new File(new File(root, host), path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0, end = length - 1;
            int code = 200;
            Matcher m = range != null ? RANGE.matcher(range) : null;
            if (m != null && m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start >= length || end < start) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(code, head ? -1 : count == 0 ? -1 : count);
            if (head || count == 0) return;
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buf = new byte[64 * 1024];
                while (count > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n <= 0) break;
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
        } finally {
            exchange.close();
        }
    }
}
