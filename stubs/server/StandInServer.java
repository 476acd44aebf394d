package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server: the "mobapi" endpoints that ApiClient, the background tasks and
 * ReaderUtils call, the publication zips and icons, and the web forms that FenmezoWebActivity loads.
 * It listens on 127.0.0.1 at the port of the app's mobapi_base_url string and works from the data
 * it is given: users and their passwords, and publications built from folders of publication files.
 */
public class StandInServer {
    public static final int PORT = 8765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    /** A request as the handlers see it: the path below the handler's prefix, and the form fields. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> form;
        public final Map<String, String> cookies = new LinkedHashMap<>();

        Request(String method, String path, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.form = form;
        }

        /** The user whose token the form or the token cookie carries, or null. */
        public User user(StandInServer server) {
            String token = form.get("token");
            return server.usersByToken.get(token != null ? token : cookies.getOrDefault("token", ""));
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** The Location header of a redirect, or null. */
        public String location;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** A 303 redirect to the location, which the WebView follows (or hands to its client). */
        public static Reply redirect(String location) {
            Reply reply = new Reply(303, "text/plain", new byte[0]);
            reply.location = location;
            return reply;
        }

        public static Reply error(int status, String message) {
            return new Reply(status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class User {
        public final String name;
        public final String password;
        public final String token = UUID.randomUUID().toString().replace("-", "");

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    public final Publications publications = new Publications(this);
    public final ActivationCodes activationCodes = new ActivationCodes(this);
    public final Tracking tracking = new Tracking(this);
    /** Handlers by path prefix, such as "/mobapi/list-publications/". */
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** When set, every mobapi endpoint answers this status, as a failing server would. */
    public volatile int failWithStatus;
    private HttpServer http;

    public StandInServer() {
        publications.register();
        new LoginPages(this).register();
        activationCodes.register();
        tracking.register();
        new PurchaseRegistrations(this).register();
    }

    /** The server with the publications of stubs/data/publications and one user, "pupil" / "secret". */
    public static StandInServer withSampleData(File projectRoot) throws IOException {
        StandInServer server = new StandInServer();
        User pupil = server.addUser("pupil", "secret");
        File[] folders = new File(projectRoot, "stubs/data/publications").listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                server.publications.assign(pupil, server.publications.add(folder));
            }
        }
        return server;
    }

    public User addUser(String name, String password) {
        User user = new User(name, password);
        users.put(name, user);
        usersByToken.put(user.token, user);
        return user;
    }

    public void mobapi(String endpoint, Handler handler) {
        handlers.put("/mobapi/" + endpoint + "/", handler);
    }

    public void page(String prefix, Handler handler) {
        handlers.put(prefix, handler);
    }

    public StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = null;
            for (String candidate : handlers.keySet()) {
                if (path.startsWith(candidate) && (prefix == null || candidate.length() > prefix.length())) {
                    prefix = candidate;
                }
            }
            if (prefix == null) {
                reply = Reply.error(404, "Not Found");
            } else if (failWithStatus != 0 && prefix.startsWith("/mobapi/")) {
                reply = Reply.error(failWithStatus, "Server Error");
            } else {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                Request request = new Request(exchange.getRequestMethod(), path.substring(prefix.length()), form);
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookie != null) {
                    for (String part : cookie.split(";")) {
                        String[] pair = part.trim().split("=", 2);
                        request.cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
                reply = handlers.get(prefix).handle(request);
            }
        } catch (Exception e) {
            reply = Reply.error(500, "Server Error");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String part : encoded.split("&")) {
            String[] pair = part.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
