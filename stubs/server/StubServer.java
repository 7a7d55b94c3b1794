/*
 * StubServer: a LOCAL REPLACEMENT for the servers the app calls, for tests and runs only. It is
 * not part of the app. One process listens on 127.0.0.1 port 80 (http) and 443 (https, key store
 * target/tls/server.p12 made by the Maven build) and dispatches on the Host header to one handler
 * per server the app calls. It serves a small made-up guide from the JSON files of
 * stubs/server/data and computes its answers from the request (pages sorted by distance, facets
 * and counts, search, sheets by ids, comments and pictures posted by the app, image resizing).
 *
 * Files: StubServer.java (this: startup, dispatch, request parsing), Json.java (JSON),
 * ContentApi.java (content JSON API), Media.java (made-up media files and the image resize
 * proxy), OfflineArchives.java (offline data and map updates and their archives), AccountApi.java
 * (account API, https), FacebookAuth.java (plain stand-in for the Facebook sign-in service,
 * https), Geocoder.java (reverse geocoding), VideoThumbnails.java (video thumbnail APIs). Another
 * server is added as one more Handler registered in main() under its host names (and its host in
 * stubs/hosts).
 *
 * Started by stubs/server/start, stopped by stubs/server/stop. Arguments: data directory, key
 * store (optional). Run with -Djdk.net.hosts.file=stubs/hosts so the resize proxy can fetch the
 * originals from this same server.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One server that the app calls. */
    interface Handler {
        void handle(Request request) throws Exception;
    }

    private static final Map<String, Handler> HANDLERS = new TreeMap<>();

    static void register(Handler handler, String... hosts) {
        for (String host : hosts) {
            HANDLERS.put(host, handler);
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File keyStore = new File(args.length > 1 ? args[1] : "target/tls/server.p12");

        Media media = new Media(data);
        ContentApi content = new ContentApi(data, media);
        register(content, "prod.tourguide.example", "preprod.tourguide.example");
        register(media::serveFile, Media.HOST);
        register(media::resize, "api.tourism-system.com");
        OfflineArchives offline = new OfflineArchives(data, content);
        register(offline::data, "offline.prod.tourguide.example", "offline.preprod.tourguide.example");
        register(offline::map, "carto.prod.tourguide.example", "carto.preprod.tourguide.example");
        register(new AccountApi(data), "api.example", "api.preprod.example");
        register(new FacebookAuth(), "auth.sample-host.example");
        register(new Geocoder(data), Geocoder.HOST);
        register(new VideoThumbnails(), "api.dailymotion.com", "vimeo.com", "img.youtube.com");
        register(new Beacons(data), Beacons.HOST);
        register(new Notifications(data), Notifications.HOSTS);
        register(StubServer::index, "localhost", "127.0.0.1");

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
        start(http);
        if (keyStore.isFile()) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
            start(https);
        } else {
            System.out.println("no key store " + keyStore + ": https not started");
        }
        System.out.println("stub server ready, hosts " + HANDLERS.keySet());
    }

    private static void start(HttpServer server) {
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static SSLContext sslContext(File keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) {
        Request request = null;
        try {
            request = new Request(exchange);
            Handler handler = HANDLERS.get(request.host);
            if (handler == null) {
                request.text(404, "no server here for host " + request.host);
            } else {
                handler.handle(request);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (request != null && !request.answered) {
                try {
                    request.text(500, String.valueOf(t));
                } catch (IOException ignored) {
                    // the client is gone
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void index(Request request) throws IOException {
        request.text(200, "stub server (stubs/server), hosts: " + HANDLERS.keySet());
    }

    /** Strict URL-safe or standard Base64 (padding optional), as B64.URL_SAFE writes it. */
    static byte[] b64(String text) {
        String s = text.trim().replace('+', '-').replace('/', '_').replace("=", "");
        return Base64.getUrlDecoder().decode(s);
    }

    static String b64Text(String text) {
        return text == null ? null : new String(b64(text), StandardCharsets.UTF_8);
    }

    /** One request: host, path, query and form fields, body, and the ways to answer. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String host;
        final String path;
        final byte[] body;
        /** Query parameters and then form fields (multipart or urlencoded), in order; a name may repeat. */
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        boolean answered;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            host = h.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            parseUrlEncoded(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            if (type.startsWith("multipart/form-data")) {
                String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
                parseMultipart(boundary);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }

        String field(String name) {
            List<String> values = fields.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> all(String name) {
            return fields.getOrDefault(name, List.of());
        }

        private void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        private void parseUrlEncoded(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /**
         * The app's multipart bodies: split on "--boundary", drop the leading newline of each part, split
         * headers and value at the first blank line, drop one trailing newline, read name="...".
         * LF and CRLF both accepted; a closing "--" part is ignored.
         */
        private void parseMultipart(String boundary) {
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<int[]> parts = new ArrayList<>();
            int from = indexOf(body, marker, 0);
            while (from >= 0) {
                int start = from + marker.length;
                int next = indexOf(body, marker, start);
                parts.add(new int[] {start, next < 0 ? body.length : next});
                from = next;
            }
            for (int[] part : parts) {
                int start = part[0];
                int end = part[1];
                if (start < end && body[start] == '\r') {
                    start++;
                }
                if (start < end && body[start] == '\n') {
                    start++;
                }
                int split = indexOf(body, "\n\n".getBytes(), start);
                int skip = 2;
                int crlf = indexOf(body, "\r\n\r\n".getBytes(), start);
                if (crlf >= 0 && (split < 0 || crlf < split)) {
                    split = crlf;
                    skip = 4;
                }
                if (split < 0 || split >= end) {
                    continue;
                }
                String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
                int valueStart = split + skip;
                if (end > valueStart && body[end - 1] == '\n') {
                    end--;
                }
                if (end > valueStart && body[end - 1] == '\r') {
                    end--;
                }
                String name = headers.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
                if (name.equals(headers)) {
                    continue;
                }
                byte[] value = java.util.Arrays.copyOfRange(body, valueStart, Math.max(valueStart, end));
                if (headers.contains("filename=")) {
                    files.put(name, value);
                } else {
                    add(name, new String(value, StandardCharsets.UTF_8));
                }
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            answered = true;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            boolean head = method.equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
            if (!head && bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            System.out.println(method + " " + host + path + " -> " + status + " (" + bytes.length + " bytes)");
        }

        void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        void text(int status, String text) throws IOException {
            send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
