package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers the SDK and its plugins call (game, passport, pay, ad config,
 * monitoring). It is not the real service: it keeps its state in memory and answers each request
 * from what the request carries. Every area registers its endpoints in its own class
 * ({@link CoreEndpoints}, {@link WebEndpoints}, {@link LoginEndpoints}, {@link PayEndpoints},
 * {@link AdEndpoints}). The SDK reaches it through the {@code allin.server} system property.
 */
public class StandInServer {

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    /** A request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] raw;
        public final String body;
        /** Form fields of an application/x-www-form-urlencoded body, else empty. */
        public final Map<String, String> form;

        Request(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = parse(rawQuery);
            this.headers = headers;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            String type = header("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(body) : new LinkedHashMap<String, String>();
        }

        /** The first value of a header, case-insensitive, or null. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** A query or form parameter, or null. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }
    }

    /** A reply. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static StandInServer forTests;

    private final HttpServer server;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        CoreEndpoints.register(this);
        WebEndpoints.register(this);
        LoginEndpoints.register(this);
        PayEndpoints.register(this);
        AdEndpoints.register(this);
        server.start();
    }

    /** Answers requests to this path (no query) with the endpoint. */
    public void on(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** The base URL, as the {@code allin.server} setting takes it. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last request to a path, or null. */
    public Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts one server on a free port for this JVM and points the SDK at it. */
    public static synchronized StandInServer startForTests() {
        if (forTests == null) {
            try {
                forTests = new StandInServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("allin.server", forTests.base());
        return forTests;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("stand-in server at " + s.base());
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), read(exchange.getRequestBody()));
        requests.add(request);
        Endpoint endpoint = routes.get(request.path);
        Reply reply;
        try {
            reply = endpoint == null ? new Reply(404, "text/plain", ("no endpoint " + request.path).getBytes(StandardCharsets.UTF_8))
                    : endpoint.handle(request);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException ignored) {
                map.put(pair, "");
            }
        }
        return map;
    }
}
