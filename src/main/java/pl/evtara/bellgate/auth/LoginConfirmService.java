package pl.evtara.bellgate.auth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * Oczekujace potwierdzenia logowania (przez Discord).
 *
 * - create(player, accountId, nick, ip) - tworzy oczekujace potwierdzenie
 *   z timeoutem, zwraca token.
 * - resolve(token, approved) - przy akceptacji loguje gracza i dodaje IP
 *   do zaufanych; przy odrzuceniu kickuje gracza i opcjonalnie banuje IP.
 */
public class LoginConfirmService {

    /**
     * One shared generator for unpredictable tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Plugin plugin;
    private final AuthManager auth;
    private final AccountRepository repo;
    private final SecurityRepository security;
    private final BellConfig cfg;

    // oczekujące potwierdzenia: token -> info (dostep z wielu watkow)
    private final Map<String, Pending> byToken = new ConcurrentHashMap<>();
    // token po UUID gracza, zeby mozna je bylo anulowac
    private final Map<UUID, String> byPlayer = new ConcurrentHashMap<>();

    public LoginConfirmService(Plugin plugin, AuthManager auth, AccountRepository repo,
                               SecurityRepository security, BellConfig cfg) {
        this.plugin = plugin;
        this.auth = auth;
        this.repo = repo;
        this.security = security;
        this.cfg = cfg;
    }

    /**
     * Tworzy oczekujace potwierdzenie i zwraca token.
     * Nadpisuje poprzednie, jesli istnieje (jeden gracz - jedno potwierdzenie).
     */
    public String create(Player player, int accountId, String nick, String ip) {
        // Drops the previous token and cancels its timeout before a new one is made, so each
        // player has at most one pending confirmation.
        cancel(player.getUniqueId()); // nadpisujemy poprzednie
        UUID id = player.getUniqueId();
        String token = randomToken();
        // timeout - bez odpowiedzi w czasie niezalogowany gracz dostaje kicka
        BukkitTask timeout = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Removal succeeds only if resolve or cancel has not already taken the token.
            // Whichever removes it first wins.
            if (byToken.remove(token) != null) {
                byPlayer.remove(id);
                Player p = plugin.getServer().getPlayer(id);
                // The player may have left, or may have logged in with a password in the meantime.
                // Only a player who is still online and not logged in is kicked.
                if (p != null && p.isOnline() && !auth.isLoggedIn(p)) {
                    p.kick(Msg.of(cfg.confirmTimeout()));
                }
            }
        }, Math.max(1, cfg.confirmTimeoutSeconds()) * 20L);

        byToken.put(token, new Pending(id, accountId, nick, ip, timeout));
        byPlayer.put(id, token);
        return token;
    }

    /**
     * Potwierdza albo odrzuca login. Wynik rozstrzygamy w watku schedulera,
     * bo manipulujemy graczem.
     */
    public void resolve(String token, boolean approved) {
        // Removing the token makes resolve single-use. A repeated or late answer finds null and
        // does nothing.
        Pending p = byToken.remove(token);
        if (p == null) return; // wygasło / już obsłużone
        byPlayer.remove(p.playerId);
        // Prevents the pending timeout from kicking an approved player.
        p.timeout.cancel();

        // Player actions are moved onto the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(p.playerId);
            // If the player is gone, nothing is logged, trusted or banned, because those tasks are
            // queued inside this block.
            if (player == null || !player.isOnline()) return;

            if (approved) {
                auth.forceLogin(player);
                auth.openSession(player);
                player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.confirmApproved()));
                // The trusted-IP write and the audit entry run off the main thread.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    // zapamiętaj IP jako zaufane
                    repo.addTrustedIp(p.accountId, p.ip);
                    if (cfg.logLoginAttempts()) security.logLoginAttempt(p.nick, p.ip, "DISCORD_APPROVED");
                });
            } else {
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    if (cfg.logLoginAttempts()) security.logLoginAttempt(p.nick, p.ip, "DISCORD_DENIED");
                    if (cfg.autoBlockIpOnDiscordDeny()) {
                        // The ban reason has the form "discord-deny:<nick>".
                        security.addIpBan(p.ip, "discord-deny:" + p.nick, "auto", p.nick);
                    }
                });
                // The kick happens right away. The queued log and ban tasks still run afterwards.
                player.kick(Msg.of(cfg.confirmDenied()));
            }
        });
    }

    /** Anuluje oczekujące potwierdzenie gracza. */
    public void cancel(UUID playerId) {
        // The token is removed from both maps, so neither resolve nor the timeout will act on it.
        String token = byPlayer.remove(playerId);
        if (token != null) {
            Pending p = byToken.remove(token);
            if (p != null) p.timeout.cancel();
        }
    }

    /** Losowy token z dwoch 64-bitowych liczb (hex). */
    private String randomToken() {
        // toHexString drops leading zeros, so tokens vary in length, up to 32 characters.
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private record Pending(UUID playerId, int accountId, String nick, String ip, BukkitTask timeout) { }
}
