/*
 * Stand-in for the app's backend (the real one cannot be had here): JDK HttpServer + Gson, in-memory state.
 * It listens where stubs/hosts puts api.example (port 8090) and server.backend.example (8091) and speaks what
 * RetrofitManager expects: POST JSON, reply {"code","msg","data"}, 10000 = success, "data" AES-encrypted
 * (AES/ECB/PKCS5Padding, Base64) with the key the app's interceptor decrypts it with.
 * Each part of the app has its routes in a class of its own here (UserRoutes, PlanRoutes, ...).
 * Run alone: java -Djdk.net.hosts.file=stubs/hosts -cp ... backend.Backend
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {
    public static final int SUCCESS = 10000;
    static final String AES_KEY = "AES_KEY_16_BYTES";
    public static final Gson GSON = new GsonBuilder().create();

    /** A POST route: returns the reply's data (null: none); throws Fail for an error reply. */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    /** A route that writes its own reply (pages, files, downloads). */
    public interface Raw {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** An error reply {"code": code, "msg": msg}. */
    public static final class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public Fail(String msg) {
            this(20000, msg);
        }
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Raw> RAW = new ConcurrentHashMap<>();
    private static final List<HttpServer> SERVERS = new ArrayList<>();

    private Backend() {
    }

    public static void post(String path, Route route) {
        ROUTES.put(path, route);
    }

    public static void raw(String path, Raw raw) {
        RAW.put(path, raw);
    }

    /** Starts the server once per JVM, waiting (up to 10 minutes) while another process holds the ports. */
    public static synchronized void start() {
        if (!SERVERS.isEmpty()) return;
        UserRoutes.register();
        ImRoutes.register();
        LockRoutes.register();
        PlanRoutes.register();
        PlanLockRoutes.register();
        HomeRoutes.register();
        LetterRoutes.register();
        ProfileRoutes.register();
        long until = System.currentTimeMillis() + 600_000;
        try {
            for (String[] hp : new String[][]{{"api.example", "8090"}, {"server.backend.example", "8091"}}) {
                InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(hp[0]), Integer.parseInt(hp[1]));
                while (true) {
                    try {
                        HttpServer server = HttpServer.create(at, 50);
                        server.createContext("/", Backend::serve);
                        server.setExecutor(Executors.newCachedThreadPool(r -> {
                            Thread t = new Thread(r, "backend");
                            t.setDaemon(true);
                            return t;
                        }));
                        server.start();
                        SERVERS.add(server);
                        break;
                    } catch (BindException busy) {
                        if (System.currentTimeMillis() > until) throw busy;
                        Thread.sleep(500);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend cannot start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend listening on api.example:8090 and server.backend.example:8091");
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Raw raw = RAW.get(path);
            if (raw != null) {
                raw.handle(ex);
                return;
            }
            Route route = ROUTES.get(path);
            if (route == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req req = new Req(ex, readAll(ex.getRequestBody()));
            JsonObject reply = new JsonObject();
            try {
                Object data = route.handle(req);
                reply.addProperty("code", SUCCESS);
                reply.addProperty("msg", "success");
                if (data != null) reply.addProperty("data", encrypt(data instanceof String ? (String) data : GSON.toJson(data)));
            } catch (Fail f) {
                reply.addProperty("code", f.code);
                reply.addProperty("msg", f.getMessage());
            }
            System.out.println("backend " + path + " " + req.body + " -> " + reply.get("code"));
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** As utils/AESEncrypt.encrypt in the app: AES/ECB/PKCS5Padding, UTF-8 key, Base64 (no line breaks). */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A page of a list as the app's paged replies carry it. */
    public static JsonObject page(List<? extends JsonElement> all, Req req) {
        int num = Math.max(1, req.integer("pageNum", 1));
        int size = Math.max(1, req.integer("pageSize", 10));
        JsonObject page = new JsonObject();
        com.google.gson.JsonArray records = new com.google.gson.JsonArray();
        for (int i = (num - 1) * size; i < Math.min(all.size(), num * size); i++) records.add(all.get(i));
        page.add("records", records);
        page.addProperty("total", all.size());
        page.addProperty("current", num);
        page.addProperty("size", size);
        page.addProperty("pages", (all.size() + size - 1) / size);
        return page;
    }

    /** One request: its JSON body (or multipart parts), its headers, and the signed-in user. */
    public static final class Req {
        public final HttpExchange exchange;
        public final JsonObject body;
        public final Map<String, byte[]> parts = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();

        Req(HttpExchange exchange, byte[] raw) {
            this.exchange = exchange;
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) {
                body = new JsonObject();
                Multipart.parse(raw, type, this);
            } else {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                JsonElement json = text.isEmpty() ? null : JsonParser.parseString(text);
                body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            }
        }

        public String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        public String str(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /** A field that must be there and not blank. */
        public String need(String name) {
            String v = str(name);
            if (v == null || v.isBlank()) throw new Fail(20001, name + "不能为空");
            return v;
        }

        public int integer(String name, int dflt) {
            String v = str(name);
            try {
                return v == null || v.isBlank() ? dflt : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /** The user the token header belongs to; a request without a valid token is refused. */
        public JsonObject me() {
            JsonObject user = Store.userByToken(header("token"));
            if (user == null) throw new Fail(13001, "登录已失效，请重新登录");
            return user;
        }

        /** The user id the request names in its body (userId), else the signed-in user's. */
        public String userId() {
            String id = str("userId");
            return id != null && !id.isBlank() ? id : Store.str(me(), "userId");
        }
    }
}
