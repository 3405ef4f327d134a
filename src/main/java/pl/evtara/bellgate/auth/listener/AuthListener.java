package pl.evtara.bellgate.auth.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.auth.AuthManager;
import pl.evtara.bellgate.auth.FastLoginHook;
import pl.evtara.bellgate.auth.LoginConfirmService;
import pl.evtara.bellgate.discord.DiscordManager;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * Wejscie gracza: FastLogin, sesja, zaufane IP, potwierdzenie przez Discord
 * albo prosba o /login z limitem czasu. Niezalogowany nie pisze i nie chodzi.
 */
public class AuthListener implements Listener {

    private final Plugin plugin;
    private final AuthManager auth;
    private final BellConfig cfg;
    private final AccountRepository repo;
    private final LoginConfirmService confirmService;
    private final SecurityRepository security;
    private final FastLoginHook fastLogin;

    // limit czasu na zalogowanie, per gracz
    private final Map<UUID, BukkitTask> timeouts = new ConcurrentHashMap<>();
    // Set by BellGate only when the bot is configured; read from async tasks.
    private volatile DiscordManager discord;

    public AuthListener(Plugin plugin, AuthManager auth, BellConfig cfg, AccountRepository repo,
                        LoginConfirmService confirmService, SecurityRepository security, FastLoginHook fastLogin) {
        this.plugin = plugin;
        this.auth = auth;
        this.cfg = cfg;
        this.repo = repo;
        this.confirmService = confirmService;
        this.security = security;
        this.fastLogin = fastLogin;
    }

    public void setDiscord(DiscordManager discord) {
        this.discord = discord;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (cfg.fastLoginEnabled() && fastLogin.tryConsumePremiumLogin(player, auth, security, cfg, this,
                Msg.prefixed(cfg.prefix(), cfg.autoLoginFastLogin()))) {
            return;
        }
        if (auth.hasValidSession(player)) {
            auth.setLoggedIn(player);
            player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginSuccess()));
            return;
        }

        startTimeout(player);
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<BellAccount> opt = repo.findByNick(player.getName());
            if (opt.isEmpty()) {
                // Only with the gate off; /login then kicks with notWhitelisted.
                back(() -> player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginPrompt())));
                return;
            }
            BellAccount acc = opt.get();
            if (cfg.trustedIpLogin() && ip != null && repo.isTrustedIp(acc.getId(), ip)) {
                back(() -> {
                    // A player who left meanwhile must not stay marked as logged in.
                    if (!player.isOnline()) return;
                    auth.forceLogin(player);
                    clearTimeout(player);
                    player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.autoLoginTrusted()));
                });
                return;
            }
            DiscordManager bot = discord;
            if (cfg.discordConfirmNewIp() && acc.isDiscordLinked() && bot != null) {
                // The prompt is queued first, so a DM that fails at once is reported after it.
                // The confirmation's own timeout kicks here; /login keeps working meanwhile.
                back(() -> {
                    clearTimeout(player);
                    player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.confirmPrompt()));
                });
                String token = confirmService.create(player, acc.getId(), acc.getMcNick(), ip);
                bot.sendLoginConfirmation(acc.getDiscordId(), token, acc.getMcNick(), ip, () -> back(() -> {
                    // Back on the /login path.
                    confirmService.cancel(player.getUniqueId());
                    startTimeout(player);
                    player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.confirmDmFailed()));
                }));
                return;
            }
            back(() -> player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginPrompt())));
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        auth.logout(player);
        confirmService.cancel(player.getUniqueId());
        clearTimeout(player);
    }

    /** Registered in BellGate.onEnable before GuiListener, so at the same LOWEST priority it runs first and
     *  GuiListener's chat handler (ignoreCancelled) never reads a not-logged-in player's chat. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent e) {
        if (!auth.isLoggedIn(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // Turning the head stays allowed, only a step to another block is stopped.
        if (e.hasChangedBlock() && !auth.isLoggedIn(e.getPlayer())) e.setCancelled(true);
    }

    /** Stops the login timeout of the player, if one is running. */
    public void clearTimeout(Player player) {
        BukkitTask task = timeouts.remove(player.getUniqueId());
        if (task != null) task.cancel();
    }

    private void startTimeout(Player player) {
        timeouts.put(player.getUniqueId(), plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            timeouts.remove(player.getUniqueId());
            if (player.isOnline() && !auth.isLoggedIn(player)) player.kick(Msg.of(cfg.loginTimeout()));
        }, Math.max(1, cfg.loginTimeoutSeconds()) * 20L));
    }

    private void back(Runnable action) {
        plugin.getServer().getScheduler().runTask(plugin, action);
    }
}
