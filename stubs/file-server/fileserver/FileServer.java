/*
 * Stand-in for a cloud file server, which can't be had here: a small WebDAV server over a local
 * folder, on 127.0.0.1 and a free port, for one user with Basic credentials. PROPFIND lists a
 * folder, PUT stores a file, GET of the user endpoint answers for the user; other paths are 404.
 */
package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Stream;

public class FileServer implements AutoCloseable {

    private static final String WEBDAV = "/remote.php/webdav";
    private static final String USER_ENDPOINT = "/ocs/v1.php/cloud/user";

    private final Path root;
    private final String user;
    private final String expectedAuth;
    private final HttpServer server;

    public FileServer(Path root, String user, String password) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.user = user;
        this.expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to type into setup, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
                send(exchange, 401, "");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals(USER_ENDPOINT) && method.equals("GET")) {
                send(exchange, 200, "{\"ocs\":{\"meta\":{\"status\":\"ok\",\"statuscode\":100},"
                        + "\"data\":{\"id\":\"" + user + "\"}}}");
            } else if (path.startsWith(WEBDAV) && method.equals("PROPFIND")) {
                // PROPFIND here ignores the Depth header and the requested properties and always
                // lists the target plus, for a folder, its direct children, with only a resource
                // type and a fixed file content type; a WebDAV server honours Depth and returns
                // the properties asked for.
                propfind(exchange, path.substring(WEBDAV.length()));
            } else if (path.startsWith(WEBDAV) && method.equals("PUT")) {
                put(exchange, path.substring(WEBDAV.length()));
            } else {
                // GET of a file, MKCOL, DELETE and every other WebDAV method answer 404 here,
                // where a WebDAV server would serve or carry them out.
                send(exchange, 404, "");
            }
        }
    }

    private Path fileOf(String davPath) {
        Path file = root.resolve(davPath.replaceFirst("^/+", "")).normalize();
        return file.startsWith(root) ? file : null;
    }

    private void propfind(HttpExchange exchange, String davPath) throws IOException {
        Path target = fileOf(davPath);
        if (target == null || !Files.exists(target)) {
            send(exchange, 404, "");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
        entry(xml, target);
        if (Files.isDirectory(target)) {
            try (Stream<Path> children = Files.list(target)) {
                children.sorted().forEach(child -> entry(xml, child));
            }
        }
        send(exchange, 207, xml.append("</d:multistatus>").toString());
    }

    private void entry(StringBuilder xml, Path file) {
        boolean folder = Files.isDirectory(file);
        String path = "/" + root.relativize(file).toString().replace('\\', '/');
        if (folder && !path.endsWith("/")) path += "/";
        xml.append("<d:response><d:href>").append(href(WEBDAV + path)).append("</d:href><d:propstat><d:prop>");
        if (folder) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontenttype>application/octet-stream</d:getcontenttype>");
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private static String href(String path) {
        try {
            return new URI(null, null, path, null).getRawPath().replace("&", "&amp;");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private void put(HttpExchange exchange, String davPath) throws IOException {
        Path target = fileOf(davPath);
        if (target == null || !Files.isDirectory(target.getParent())) {
            send(exchange, 409, "");
            return;
        }
        Files.copy(exchange.getRequestBody(), target, StandardCopyOption.REPLACE_EXISTING);
        send(exchange, 201, "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
