/*
 * Runs an optional JDK HTTP server that accepts POST callbacks carrying a nick and an optional day
 * count and grants VIP through VipService. start reads the bind address, port, path and secret
 * from BellConfig and must run before any request is served; stop shuts the server down and clears
 * it. Each request is checked for method and the X-BellGate-Secret header, its body is scanned
 * with two regexes instead of a JSON parser, and the grant then runs on a Bukkit async task while
 * the HTTP reply goes out at once.
 */
package pl.evtara.bellgate.vip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import pl.evtara.bellgate.BellConfig;

/**
 * Gdy webhook Tipply jest wlaczony w configu, uruchamia minimalny serwer HTTP
 * nasluchujacy na callback z Tipply.
 *
 * Payload (POST, header X-BellGate-Secret = sekret):
 *   { "nick": "Steve", "days": 7 }
 *
 * Jesli pole `days` jest obecne, BellGate uzywa go bezposrednio (w widelkach 1-365).
 * Gdy go nie ma, uzywana jest liczba dni VIP z configu.
 */
public final class TipplyWebhookServer {

    // Parser minimalny: bierzemy nick + opcjonalnie days. Brak zaleznosci od Gson.
    private static final Pattern NICK_JSON = Pattern.compile("\"nick\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Only unsigned digits match, so a negative or quoted days value is not found and the config
     * default is used.
     */
    private static final Pattern DAYS_JSON = Pattern.compile("\"days\"\\s*:\\s*(\\d+)");

    private final Plugin plugin;
    private final BellConfig cfg;
    private final VipService vip;
    private final Logger log;
    /**
     * Null until start succeeds and again after stop; stop checks it, so calling stop with no
     * running server does nothing.
     */
    private HttpServer server;

    public TipplyWebhookServer(Plugin plugin, BellConfig cfg, VipService vip) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.vip = vip;
        this.log = plugin.getLogger();
    }

    public void start() {
        // Disabled in config means no server and no log line.
        if (!cfg.tipplyWebhookEnabled()) return;
        String secret = cfg.tipplyWebhookSecret();
        // A null or blank secret, or the exact string compared here, stops startup with a warning
        // instead of serving.
        if (secret == null || secret.isBlank() || "zmien_mnie".equals(secret)) {
            log.warning("[Tipply] Webhook wlaczony, ale brak secret w config - wylaczam.");
            return;
        }
        try {
            String bind = cfg.tipplyWebhookBind();
            int port = cfg.tipplyWebhookPort();
            // Backlog 0 lets the system choose the queue length; an IOException such as a port
            // already in use is caught below and only logged, leaving server null.
            server = HttpServer.create(new InetSocketAddress(bind, port), 0);
            String path = cfg.tipplyWebhookPath();
            server.createContext(path, this::handle);
            // Daemon threads from a cached pool, so these handler threads do not block JVM exit
            // and idle ones are reclaimed.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "BellGate-TipplyWebhook");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            log.info("[Tipply] Webhook nasluchuje na http://" + bind + ":" + port + path);
        } catch (IOException e) {
            log.warning("[Tipply] Nie udalo sie uruchomic webhooka: " + e.getMessage());
        }
    }

    public void stop() {
        if (server != null) {
            // Delay 0 stops at once without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            respond(exchange, 405, "Method not allowed");
            return;
        }
        String provided = exchange.getRequestHeaders().getFirst("X-BellGate-Secret");
        // The secret is read from config on each request and must match exactly, case included; a
        // missing header also gives 401.
        if (provided == null || !provided.equals(cfg.tipplyWebhookSecret())) {
            respond(exchange, 401, "Unauthorized");
            return;
        }

        // The whole body is read as UTF-8 before matching; only the first nick and days matches
        // are used.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String nick = extract(NICK_JSON, body);
        if (nick == null || nick.isBlank()) {
            respond(exchange, 400, "Missing nick");
            return;
        }

        // Jesli payload podaje days, uzywamy go w calosci.
        // Fallback: liczba dni VIP z configu.
        int days = cfg.vipDays();
        Matcher daysMatcher = DAYS_JSON.matcher(body);
        if (daysMatcher.find()) {
            days = Integer.parseInt(daysMatcher.group(1));
        }
        // Clamped to 1..365 whichever source it came from: 0 becomes 1, 1000 becomes 365, 30 stays
        // 30.
        days = Math.max(1, Math.min(days, 365)); // bezpieczne widelki

        final String finalNick = nick.trim();
        final int grantDays = days;
        // The grant runs off the main thread; its outcome is then logged back on the main thread
        // through runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            VipService.Result r = vip.grant(finalNick, grantDays, "tipply-webhook");
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (r.status() == VipService.Status.NOT_FOUND) {
                    log.warning("[Tipply] VIP webhook: konto nie znalezione dla " + finalNick);
                } else {
                    log.info("[Tipply] VIP webhook: +" + grantDays + " dni dla " + finalNick);
                }
            });
        });

        // Sent before the async grant finishes, so 200 means accepted, not granted; an unknown
        // nick only shows up as a warning in the log.
        respond(exchange, 200, "OK");
    }

    private static String extract(Pattern pattern, String body) {
        Matcher m = pattern.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Content length is set to the exact byte count; closing the body stream completes the
        // exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
