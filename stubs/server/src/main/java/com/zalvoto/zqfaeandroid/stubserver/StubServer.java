// Part of the stand-in server for the app (not the real server): the HTTP server and its routing.
package com.zalvoto.zqfaeandroid.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's server on 127.0.0.1, with its state in memory (seeded from seed.json).
 *
 * <ul>
 *   <li>POST /CompanyAppBackstage/PATH and /CompanyAppStandbyBackstage/PATH: backstage handlers,
 *       answers {"code":0,"msg":"..","data":[..]}; unknown PATH: HTTP 404.</li>
 *   <li>GET /jresplus_middleserver/loginControler/login.do?...&amp;channel=X: HS handlers (also
 *       looked up by funcNo), answers a flat object with string "code" and "result";
 *       unknown: code "9999", result "unsupported".</li>
 *   <li>GET /company/**: files from the classpath folder files/; HTTP 404 if missing.</li>
 * </ul>
 */
public final class StubServer {
    public static final String BACKSTAGE = "/CompanyAppBackstage/";
    public static final String STANDBY = "/CompanyAppStandbyBackstage/";
    public static final String HS = "/jresplus_middleserver/loginControler/login.do";
    public static final String FILES = "/company/";

    /** The areas whose handlers are registered at start; add new area classes here. */
    public static final List<Area> AREAS = List.of(new StartArea(), new MainArea(), new LoginArea(), new ProductArea(),
            new DiscoverArea(), new MineArea(), new AccountArea());

    private final HttpServer http;
    private final ExecutorService executor;
    private final State state;
    private final Registry registry = new Registry();
    private volatile boolean quiet;

    private StubServer(int port, State state) throws IOException {
        this.state = state;
        for (Area area : AREAS) area.register(registry, state);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server with a fresh seeded state; port 0 picks a free port. */
    private volatile boolean mainDown;

    public static StubServer start(int port) {
        return start(port, State.seeded());
    }

    /** Starts a server on the given state. */
    public static StubServer start(int port, State state) {
        try {
            return new StubServer(port, state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public State state() {
        return state;
    }

    /** The handler tables; tests and areas add handlers here. */
    public Registry registry() {
        return registry;
    }

    /** The last verification code "sent" to the phone, or null. */
    public String lastCode(String phone) {
        return state.lastCode(phone);
    }

    /**
     * Takes the main backstage down: its requests are dropped without an answer, as when that
     * server can't be reached, while the standby backstage goes on answering.
     */
    public StubServer mainDown(boolean down) {
        this.mainDown = down;
        return this;
    }

    /** Stops printing a line per request. */
    public StubServer quiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- routing ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(BACKSTAGE) && mainDown) {
                log(ex, path + " -> dropped (main backstage down)");
            } else if (path.startsWith(BACKSTAGE)) {
                backstage(ex, path.substring(BACKSTAGE.length()), false);
            } else if (path.startsWith(STANDBY)) {
                backstage(ex, path.substring(STANDBY.length()), true);
            } else if (path.equals(HS)) {
                hs(ex);
            } else if (path.startsWith(FILES)) {
                file(ex, path.substring(FILES.length()));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            System.err.println("[http] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed:");
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // the answer may already have started
            }
        } finally {
            ex.close();
        }
    }

    private Request request(HttpExchange ex, String path, boolean standby) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        return new Request(ex.getRequestMethod(), path, standby, headers,
                Request.parseQuery(ex.getRequestURI().getRawQuery()), body, state);
    }

    private void backstage(HttpExchange ex, String path, boolean standby) throws Exception {
        Handler h = registry.backstage(path);
        if (h == null) {
            log(ex, path + " -> 404");
            send(ex, 404, "text/plain; charset=UTF-8", ("no handler: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Request req = request(ex, path, standby);
        Reply reply;
        try {
            Object result;
            synchronized (state) {
                result = h.handle(req);
            }
            if (result instanceof byte[]) {   // a file (a contract): sent as it is
                log(ex, path + " -> " + ((byte[]) result).length + " bytes");
                send(ex, 200, "application/pdf", (byte[]) result);
                return;
            }
            reply = Reply.of(result);
        } catch (Fail f) {
            reply = Reply.error(f.intCode(), f.getMessage());
        }
        log(ex, path + (standby ? " (standby)" : "") + " -> code " + reply.code + (reply.code == 0 ? "" : " " + reply.msg));
        sendJson(ex, reply.toJson());
    }

    private void hs(HttpExchange ex) throws Exception {
        Request probe = request(ex, "", false);
        String channel = firstOf(probe, "channel", "funcNo", "funcno", "function_id");
        Request req = new Request(probe.method, channel == null ? "" : channel, false, probe.headers,
                probe.query, probe.body, state);
        Handler h = registry.hsHandler(channel);
        JsonObject out;
        if (h == null) {
            out = new JsonObject();
            out.addProperty("code", "9999");
            out.addProperty("result", "unsupported");
        } else {
            try {
                Object result;
                synchronized (state) {
                    result = h.handle(req);
                }
                JsonElement e = Json.tree(result);
                out = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                if (!e.isJsonObject() && !e.isJsonNull()) out.add("data", e);
                if (!out.has("code")) out.addProperty("code", "0000");
                if (!out.has("result")) out.addProperty("result", "成功");
            } catch (Fail f) {
                out = new JsonObject();
                out.addProperty("code", f.code());
                out.addProperty("result", f.getMessage());
            }
        }
        log(ex, "hs " + channel + " -> code " + out.get("code").getAsString());
        sendJson(ex, out);
    }

    private static String firstOf(Request req, String... names) {
        for (String n : names) {
            String v = req.str(n);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    private void file(HttpExchange ex, String rest) throws IOException {
        byte[] uploaded = state.servedFiles.get(rest);
        if (uploaded != null) {
            log(ex, FILES + rest + " -> " + uploaded.length + " bytes (uploaded)");
            send(ex, 200, contentType(rest), uploaded);
            return;
        }
        String page;
        synchronized (state) {
            page = ProductArea.productPage(state, rest);
        }
        if (page != null) {
            log(ex, FILES + rest + " -> product page");
            send(ex, 200, contentType(rest), page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        URL url = null;
        if (!rest.isEmpty() && !rest.endsWith("/") && !rest.contains("..") && !rest.contains("\\")) {
            url = StubServer.class.getClassLoader().getResource("files/" + rest);
        }
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                if (new File(url.toURI()).isDirectory()) url = null;
            } catch (URISyntaxException | IllegalArgumentException e) {
                url = null;
            }
        }
        if (url == null) {
            log(ex, FILES + rest + " -> 404");
            send(ex, 404, "text/plain; charset=UTF-8", ("no file: " + rest).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        }
        log(ex, FILES + rest + " -> " + bytes.length + " bytes");
        send(ex, 200, contentType(rest), bytes);
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".css")) return "text/css; charset=UTF-8";
        if (n.endsWith(".js")) return "application/javascript; charset=UTF-8";
        if (n.endsWith(".json")) return "application/json; charset=UTF-8";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Json.text(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void log(HttpExchange ex, String line) {
        if (!quiet) System.out.println("[http] " + ex.getRequestMethod() + " " + line);
    }

    /** Starts on the port given as the first argument (default 8080) and runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 && !args[0].isBlank() ? Integer.parseInt(args[0].trim()) : 8080;
        StubServer server = start(port);
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            done.countDown();
        }));
        System.out.println("stub server (stand-in for the app's server) on " + server.baseUrl()
                + " — backstage: " + server.registry().paths().size() + " paths, hs: "
                + server.registry().channels().size() + " channels");
        done.await();
    }
}
