/*
 * Logs a player in with a password. The player, login-state and argument checks run on the calling
 * thread. Account lookup, hash verification, an optional rehash and the login, IP and audit writes
 * run on an async task. Every change to the player goes back to the main thread through back. A
 * player with no account is kicked. Wrong passwords raise a per-player counter that leads to a
 * kick. Success marks the player logged in, opens a session, clears the auth timeout and drops any
 * pending Discord confirmation.
 */
package pl.evtara.bellgate.auth.command;

import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.auth.AuthManager;
import pl.evtara.bellgate.auth.LoginConfirmService;
import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.auth.listener.AuthListener;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * Logowanie na serwerze haslem.
 *
 * Weryfikacja hasla i zapytania do repozytorium dzieja sie poza glownym
 * watkiem (runTaskAsynchronously); zmiany stanu gracza wracaja na glowny watek.
 * Gdy konta nie ma w bazie - kick z komunikatem o braku na whiteliscie.
 */
public class LoginCommand implements CommandExecutor {

    private final Plugin plugin;
    private final AccountRepository repo;
    private final SecurityRepository security;
    private final AuthManager auth;
    private final PasswordHasher hasher;
    private final BellConfig cfg;
    private final AuthListener authListener;
    private final LoginConfirmService confirmService;

    public LoginCommand(Plugin plugin, AccountRepository repo, SecurityRepository security, AuthManager auth,
                        PasswordHasher hasher, BellConfig cfg, AuthListener authListener,
                        LoginConfirmService confirmService) {
        this.plugin = plugin;
        this.repo = repo;
        this.security = security;
        this.auth = auth;
        this.hasher = hasher;
        this.cfg = cfg;
        this.authListener = authListener;
        this.confirmService = confirmService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // An already logged-in player is told so before the argument count is checked, so a second
        // /login never reaches the repository.
        if (!(sender instanceof Player player)) { sender.sendMessage(cfg.onlyPlayers()); return true; }
        if (auth.isLoggedIn(player)) { player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.alreadyLoggedIn())); return true; }
        if (args.length != 1) { player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginPrompt())); return true; }

        String password = args[0];

        // The password string is captured before going async; the lambda reads nothing from args.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<BellAccount> opt = repo.findByNick(player.getName());
            // No account for this nick means the player is not whitelisted, so they are kicked
            // rather than prompted again.
            if (opt.isEmpty()) {
                back(player, () -> player.kick(Msg.of(cfg.notWhitelisted())));
                return;
            }

            BellAccount acc = opt.get();
            // A null stored hash counts as a wrong password, so the attempt is audited and counted
            // as well.
            if (acc.getPassHash() == null || !hasher.verify(password, acc.getPassHash())) {
                String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
                if (cfg.logLoginAttempts() && ip != null) security.logLoginAttempt(acc.getMcNick(), ip, "PASSWORD_FAIL");
                // The counter lives in a concurrent map, so it can be bumped from this async
                // thread. With a limit of 3, failures 1 and 2 return n=1 and n=2 and only send a
                // message, while failure 3 returns n=3 and kicks.
                int n = auth.incrementAttempts(player);
                if (n >= cfg.maxLoginAttempts()) back(player, () -> player.kick(Msg.of(cfg.loginFail())));
                else back(player, () -> player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginFail())));
                return;
            }
            // After a correct password, an outdated hash is replaced with a fresh hash of the same
            // password. A storage error is swallowed so the login still succeeds.
            if (hasher.needsRehash(acc.getPassHash())) {
                try { repo.updatePassword(acc.getId(), hasher.hash(password)); } catch (RuntimeException ignored) { /* jak się nie uda, rehash przy następnym logowaniu */ }
            }

            // ZALOGOWANY - zapisujemy czas i IP
            String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
            // The IP can be null when the address is unknown; it is still passed to the last-login
            // and trusted-IP writes, while audit logging requires it.
            repo.updateLastLogin(acc.getId(), System.currentTimeMillis(), ip);
            repo.addTrustedIp(acc.getId(), ip); // przy poprawnym haśle IP trafia do zaufanych

            if (cfg.logLoginAttempts() && ip != null) security.logLoginAttempt(acc.getMcNick(), ip, "PASSWORD_OK");

            // setLoggedIn also clears the failed-attempt counter. Cancelling the confirmation
            // removes its token and stops its timeout task.
            back(player, () -> {
                auth.setLoggedIn(player);
                auth.openSession(player);
                authListener.clearTimeout(player);
                confirmService.cancel(player.getUniqueId());
                player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginSuccess()));
            });
        });
        return true;
    }


    /**
     * Hands an action to the main thread; every player-facing effect of the async block goes
     * through here.
     */
    private void back(Player player, Runnable action) {
        plugin.getServer().getScheduler().runTask(plugin, action);
    }
}
