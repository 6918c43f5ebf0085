/*
 * Stand-in (stubs/) for the shop's server, on a port of this machine: the web app page with its main
 * script and printers module (small files holding only what WebAdapter looks for), and the native
 * API that NativeApi calls. Its state is real but kept in memory: registrations per session, the
 * test notices it sent, and print jobs (reserved, printing, done or review). Every API call needs a
 * session cookie from signIn().
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {

    public static final String PAGE = """
        <!doctype html>
        <html lang="es"><head><meta charset="utf-8"><title>A27</title></head>
        <body><main id="app"></main><script src="/app.js"></script>
        <script type="module">import {mountPrinters} from '/printers.js';</script></body></html>
        """;
    public static final String APP_SCRIPT = """
        const generalPushConfig=()=>({enabled:false,types:[]});
        async function syncGeneralPush(enabled,askPermission,types=generalPushConfig().types){return enabled}
        async function syncPrepPush(enabled,areas,askPermission){return enabled}
        function generalPushSettings(){return generalPushConfig()}
        const prepPushAvailable=()=>'serviceWorker' in navigator;
        """;
    public static final String PRINTERS_MODULE = """
        async function call(path, method = 'GET', body, timeout = 4000) {
          const answer = await fetch('/printer-agent' + path, {method, body: body && JSON.stringify(body), signal: AbortSignal.timeout(timeout)});
          return answer.json();
        }
        export async function mountPrinters(host, stations = []) {
          host.textContent = JSON.stringify(await call('/v1/status'));
        }
        """;

    public volatile String appScript = APP_SCRIPT;
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    public ShopServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String origin() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    /** A new session, as the cookie that the web app's sign-in leaves in the WebView. */
    public String signIn() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return "a27_session=" + session;
    }

    /** A print job, as a sale adds one; its id is what the push announces. */
    public String addJob(String role, String station, JSONObject doc) throws Exception {
        String id = UUID.randomUUID().toString();
        jobs.put(id, new JSONObject().put("state", "reserved").put("role", role).put("station", station)
                .put("doc", doc).put("coordination", new JSONObject().put("jobId", id)).put("starts", 0));
        return id;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/app")) { reply(exchange, 200, "text/html", PAGE); return; }
            if (path.equals("/app.js")) { reply(exchange, 200, "text/javascript", appScript); return; }
            if (path.equals("/printers.js")) { reply(exchange, 200, "text/javascript", PRINTERS_MODULE); return; }
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            String session = cookie.startsWith("a27_session=") ? cookie.substring(12) : "";
            if (!sessions.contains(session)) throw new IllegalStateException("Inicia sesión en A27.");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            reply(exchange, 200, "application/json", api(session, path, body).toString());
        } catch (Exception refused) {
            reply(exchange, 400, "application/json", "{\"error\":" + JSONObject.quote(refused.getMessage()) + "}");
        }
    }

    private JSONObject api(String session, String path, JSONObject body) throws Exception {
        JSONObject ok = new JSONObject().put("ok", true);
        if (path.equals("/register")) {
            if (body.optInt("protocol") != 2 || body.optString("token").isEmpty() || body.optJSONArray("subscriptions") == null)
                throw new IllegalStateException("Registro inválido.");
            registrations.put(session, body);
            return ok;
        }
        if (path.equals("/unregister")) {
            registrations.remove(session);
            return ok;
        }
        if (path.equals("/test")) {
            JSONObject registration = registrations.get(session);
            JSONArray subscriptions = registration == null ? new JSONArray() : registration.getJSONArray("subscriptions");
            for (int i = 0; i < subscriptions.length(); i++) {
                if (subscriptions.getJSONObject(i).optString("businessId").equals(body.optString("businessId"))) {
                    sent.add(new JSONObject().put("token", registration.getString("token")).put("title", "Prueba de A27"));
                    return ok;
                }
            }
            throw new IllegalStateException("Activa las notificaciones de este negocio en este dispositivo.");
        }
        if (path.startsWith("/print/")) return job(path.substring(7));
        if (path.equals("/v1/printing/start")) {
            JSONObject job = job(body.optString("jobId"));
            synchronized (job) {
                boolean go = job.getString("state").equals("reserved");
                if (go) job.put("state", "printing").put("starts", job.getInt("starts") + 1);
                return new JSONObject().put("go", go);
            }
        }
        if (path.equals("/v1/printing/finish")) {
            String outcome = body.optString("outcome");
            if (!outcome.matches("done|retry|review")) throw new IllegalStateException("Resultado inválido.");
            job(body.optString("jobId")).put("state", outcome.equals("retry") ? "reserved" : outcome);
            return ok;
        }
        throw new IllegalStateException("No encontrado: " + path);
    }

    private JSONObject job(String id) {
        JSONObject job = jobs.get(id);
        if (job == null) throw new IllegalStateException("Impresión no encontrada.");
        return job;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
